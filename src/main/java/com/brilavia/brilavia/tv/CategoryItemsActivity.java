/*
 * Lists the app items passed in through the launching intent. Each row shows an icon, a name, an
 * HTML description decoded from Base64, an optional video button and a Download/Cancel button, and
 * a banner ad sits as the list footer. Tapping Download first secures storage write permission,
 * then either offers to install an APK already on disk or queues a DownloadManager download. That
 * download's id is stored in the shared AppConstants.downloadID map under the item id, a
 * background thread polls its progress, and a per-download completion receiver starts
 * installation. The apkFilePath, apkPackageName and apkFileUri fields carry state from download
 * through install to the final deletion of the APK.
 */
package com.brilavia.brilavia.tv;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavia.brilavia.R;
import com.brilavia.brilavia.model.Item;
import com.brilavia.brilavia.network.NetworkCheck;
import com.brilavia.brilavia.utils.AppConstants;
import com.brilavia.brilavia.utils.AppUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CategoryItemsActivity extends AppCompatActivity {
    private final String TAG = CategoryItemsActivity.class.getSimpleName();
    private ListView lvCategoryItems;
    private ArrayList<Item> items;

    private ImageView ivBackLogo;
    private DownloadManager downloadManager;
    /**
     * Item waiting for the storage permission answer; it is stored only when a permission request
     * is shown, so onRequestPermissionsResult can resume that download.
     */
    private Item item;
    /**
     * Row views of the waiting item, stored together with item for the same reason.
     */
    private CategoryItemsAdapter.ViewHolder holder;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 90;

    private static final String AUTHORITY = "com.wsstreams.apps";
    private static final int REQUEST_CODE_INSTALL = 101;
    private static final int REQUEST_CODE_UNINSTALL = 102;
    /**
     * Path, package name and URI of the APK currently being installed; downloadApp,
     * installAPKFile, onActivityResult and deleteApkFile read and write these in turn, and
     * deleteApkFile resets all three to null.
     */
    private String apkFilePath;
    private String apkPackageName;
    private Uri apkFileUri;
    private AdView mAdView;
    /**
     * Completion receivers still registered, one per started download; each removes itself when
     * its download finishes, fails or disappears, and onDestroy unregisters whatever remains.
     */
    private final ArrayList<BroadcastReceiver> downloadReceivers = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_items);
        // Registered before anything else and paired with the unregister in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Order matters: items must be read from the intent and the views found before listeners
        // are attached and the adapter is built over them.
        getCategoryItems();
        initView();
        setListeners();
        displayItems();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Only receivers whose downloads never reported an end are still in the list, because the
        // others removed themselves after unregistering.
        for (BroadcastReceiver receiver : downloadReceivers) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private void addFooterView() {
        // Footer view inflated from a layout that holds the AdView; its ad is loaded and then the
        // view is appended below the rows.
        View footerView = LayoutInflater.from(this).inflate(R.layout.webview_fragment , null);
        mAdView =  footerView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mAdView.loadAd(adRequest);

        lvCategoryItems.addFooterView(footerView);
    }


    /**
     * On every connectivity change it passes this activity to NetworkCheck; the boolean it returns
     * is not used here, so any visible effect comes from NetworkCheck itself.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkCheck.isInternetAvailable(CategoryItemsActivity.this);
                }
            }

        }
    };

    private void displayItems() {
        // The footer is added after the adapter is set, so it follows the last item row.
        lvCategoryItems.setAdapter(new CategoryItemsAdapter(this, items));
        addFooterView();
    }

    private void setListeners() {
        ivBackLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Selection events fire as focus moves between rows; this listener only logs them.
        lvCategoryItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("button", "selected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void initView() {
        lvCategoryItems = findViewById(R.id.lv_category_items);
        // Lets the buttons inside each row take focus, so the Download and video buttons can be
        // reached with key navigation instead of only the whole row.
        lvCategoryItems.setItemsCanFocus(true);
        ivBackLogo = findViewById(R.id.iv_back_logo);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * On API levels below 23 the permission comes with installation, so the download starts at
     * once. From 23 on, if the permission is missing, a request is shown and the arguments are
     * stored so the download can start later from onRequestPermissionsResult.
     */
    private void checkStoragePermission(Item item, CategoryItemsAdapter.ViewHolder holder) {
        boolean permissionGranted = true;
        //if android version is 6.0 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check storage permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                permissionGranted = false;

                this.item = item;
                this.holder = holder;
            }
        }
        if (permissionGranted) {
            downloadApp(item, holder);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION: {
                // Only one permission was requested, so only the first result is checked; an empty
                // array, as from an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (item != null) {
                        downloadApp(item, holder);
                    }
                } else {
                    Toast.makeText(this, "Permission is required to download the app", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    private void getCategoryItems() {
        // Expects the "items" extra to be an ArrayList of Item; the cast is not checked.
        items = (ArrayList<Item>) getIntent().getSerializableExtra("items");
    }


    /**
     * Adapter that binds each Item to a row and routes row button taps to the activity's download,
     * cancel and video methods.
     */
    class CategoryItemsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Item> items;

        public CategoryItemsAdapter(Context context, ArrayList<Item> items) {
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new view gets its children looked up once and kept in a
            // ViewHolder tag, and a reused view takes its holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.child_category_item, null);
                holder.tvAppName = convertView.findViewById(R.id.tv_app_name);
                holder.tvAppDesc = convertView.findViewById(R.id.tv_app_desc);
                holder.tvAppVers = convertView.findViewById(R.id.tv_app_vers);
                holder.ivAppImage = convertView.findViewById(R.id.iv_app_logo);
                holder.btnVideo = convertView.findViewById(R.id.btnVideo);
                holder.btnDownload = convertView.findViewById(R.id.btnDownload);
                holder.tvDownloadPercentage = convertView.findViewById(R.id.tvDownloadPercentage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Final so the click listeners below act on the item for this position, even after the
            // view is reused for another row.
            final Item item = items.get(i);
            Picasso.get().load(item.getImge()).into(holder.ivAppImage);
            holder.tvAppName.setText(item.getName());

            // The description is stored Base64-encoded; AppUtils decodes it to HTML, which is
            // rendered with the compact flag on API 24 and up and with the older single-argument
            // call below that.
            if (!TextUtils.isEmpty(item.getBase64())) {
                String text = item.getBase64();
                text = AppUtils.decodeBase64(text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tvAppDesc.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                } else {

                    holder.tvAppDesc.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                }
            } else {
                holder.tvAppDesc.setText("");
            }

            // The shared map says whether this item has a download in progress. If so, the row
            // shows Cancel, the item is marked cancellable and a progress-polling thread starts
            // for that id. Each time the row is bound in this state, another such thread is
            // started.
            if (AppConstants.downloadID != null && AppConstants.downloadID.containsKey(item.getId())) {
                long downloadID = AppConstants.downloadID.get(item.getId());
                if (downloadID > 0) {
                    holder.btnDownload.setText("Cancel");
                    item.setCancel(true);
                    showDownloadingProgress(downloadID, holder, item);
                    Log.i(TAG, "downloading running with id====>>" + item.getId());
                }
            } else {
                holder.tvDownloadPercentage.setVisibility(View.GONE);
                holder.btnDownload.setText("Download");
                item.setCancel(false);
                Log.i(TAG, "downloading not running ");
            }

            // The cancel flag set above decides what a tap does: it either cancels the running
            // download or goes through the permission check into downloadApp.
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.isCancel()) {
                        cancelDownload(item, holder);
                    } else {
                        checkStoragePermission(item, holder);
                    }
                }
            });

            // The video button is hidden when the item has no video value.
            if (TextUtils.isEmpty(item.getVids())) {
                holder.btnVideo.setVisibility(View.GONE);
            } else {
                holder.btnVideo.setVisibility(View.VISIBLE);
            }
            holder.btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.watchYoutubeVideo(CategoryItemsActivity.this, item.getVids());
                }
            });

            return convertView;
        }

        /**
         * A recorded id of 0 or below, or no entry in the map, means nothing is cancelled and no
         * toast is shown.
         */
        private void cancelDownload(Item item, ViewHolder holder) {
            long downloadID = 0;
            if (AppConstants.downloadID != null && AppConstants.downloadID.containsKey(item.getId())) {
                downloadID = AppConstants.downloadID.get(item.getId());
            }
            if (downloadID > 0) {
                // Once the download's row is removed, the polling thread's query returns no row
                // and its loop ends without the completion UI.
                downloadManager.remove(downloadID);
                if (AppConstants.downloadID != null) {
                    AppConstants.downloadID.remove(item.getId());
                }
                if (holder != null) {
                    holder.btnDownload.setText("Download");
                    holder.tvDownloadPercentage.setVisibility(View.GONE);
                    item.setCancel(false);
                    // Rebinding the rows sends this item through the "not running" branch of
                    // getView, because its map entry is gone.
                    notifyDataSetChanged();
                }
                Toast.makeText(CategoryItemsActivity.this, "Canceled", Toast.LENGTH_SHORT).show();
            }

        }

        class ViewHolder {
            TextView tvAppName, tvAppDesc, tvAppVers, tvDownloadPercentage;
            ImageView ivAppImage;
            Button btnDownload;
            Button btnVideo;
        }
    }

    /**
     * Starts a background thread that queries the download by id every 500 ms and posts
     * "Downloading N%" to the row. On success it hides the percentage, toasts, removes the map
     * entry and labels the button Downloaded. A failure, a missing row or an exception ends the
     * loop without that step.
     */
    private void showDownloadingProgress(final long downloadID, CategoryItemsAdapter.ViewHolder holder, Item item) {
        try {
            holder.tvDownloadPercentage.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean downloading = true;

                    while (downloading) {
                        Cursor cursor = null;
                        try {
                            DownloadManager.Query downloadManagerQuery = new DownloadManager.Query();
                            downloadManagerQuery.setFilterById(downloadID);

                            cursor = downloadManager.query(downloadManagerQuery);
                            // An empty result means the download no longer exists, for example
                            // after cancelDownload removed it.
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false;
                                    // download completed
                                    Log.d(TAG, "downloading status===> Completed");
                                } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                    // Leaving on failure keeps downloading true, so the completion
                                    // block after the loop is skipped.
                                    break;
                                }
                                // Multiplying by 100L makes the arithmetic long, so large sizes do
                                // not overflow int. For example, 2,500,000 of 10,000,000 bytes
                                // gives 25; a total of 0 or less, as when the size is not yet
                                // known, shows 0.
                                final int dl_progress = bytes_total > 0 ? (int) (bytes_downloaded * 100L / bytes_total) : 0;
                                // Views may only be changed on the main thread, so the text update
                                // is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        holder.tvDownloadPercentage.setText("Downloading " + dl_progress + "%");
                                    }
                                });
                                // An interrupt during the sleep lands in the catch below and ends
                                // polling.
                                Thread.sleep(500);
                            } else {
                                // the download was cancelled
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Reached with downloading false only after a STATUS_SUCCESSFUL row was seen.
                    if (!downloading) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                holder.tvDownloadPercentage.setVisibility(View.GONE);
                                Toast.makeText(CategoryItemsActivity.this, getString(R.string.donwload_completed), Toast.LENGTH_SHORT).show();

                                if (AppConstants.downloadID != null) {
                                    if (AppConstants.downloadID.containsKey(item.getId())) {
                                        AppConstants.downloadID.remove(item.getId());
                                    }
                                    if (holder != null) {
                                        holder.btnDownload.setText("Downloaded");
                                    }
                                    item.setCancel(false);
                                }
                            }
                        });
                    }

                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds the target path "<external storage>/<app name>/<item name>.apk". If that file already
     * exists, the installer opens directly. Otherwise the download is queued, the row is switched
     * to Cancel, the id is recorded, polling starts and a completion receiver is registered. Any
     * exception ends in a "Download failed" toast.
     */
    private void downloadApp(Item item, CategoryItemsAdapter.ViewHolder holder) {
        try {
            String appName = getString(R.string.app_name);
            String apkUrl = item.getSource();
            File apkDir = new File(Environment.getExternalStorageDirectory() + "/" + appName);
            String targetPath = Environment.getExternalStorageDirectory() + "/" + appName + "/" + item.getName() + ".apk";
            File file = new File(targetPath);
            // Item names that would resolve outside the app's folder, such as ones containing
            // "../", are rejected before any path or URI is stored.
            if (!isInsideFolder(apkDir, file)) {
                Log.w(TAG, "invalid app name for download: " + item.getName());
                return;
            }
            apkFilePath = targetPath;

            // Below API 24 a plain file URI is handed to the installer. From 24 on, a content URI
            // is built through FileProvider, whose authority must match a provider declared by the
            // app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                apkFileUri = Uri.fromFile(file);
            } else {
                apkFileUri = FileProvider.getUriForFile(this, AUTHORITY + ".provider", file);
            }

            // An APK left from an earlier download, for instance after a cancelled install, is
            // installed again without downloading it.
            if (file.exists() && apkFileUri != null) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkFileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_INSTALL);
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setDescription("Downloading App");
            request.setTitle(appName + "- " + item.getName());
            request.setDestinationUri(Uri.parse("file://" + apkFilePath));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long downloadId = downloadManager.enqueue(request);
            Toast.makeText(this, "Downloading started..", Toast.LENGTH_SHORT).show();

            if (holder != null) {
                holder.btnDownload.setText("Cancel");
                item.setCancel(true);
            }

            // When the map is null, no id is recorded, so a later rebind of the row will not show
            // Cancel.
            if (AppConstants.downloadID != null) {
                AppConstants.downloadID.put(item.getId(), downloadId);
            }

            showDownloadingProgress(downloadId, holder, item);
            // The path and URI are captured here because another download started before this one
            // finishes would overwrite the fields; the receiver restores them before
            // installAPKFile reads them.
            final Uri fileUri = apkFileUri;
            // ACTION_DOWNLOAD_COMPLETE is broadcast for any finished download, so the receiver
            // checks its own id's status. While that download is still running, the receiver does
            // nothing and stays registered.
            BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(query);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                            apkFilePath = targetPath;
                            apkFileUri = fileUri;
                            installAPKFile();
                            // Unregistering and removing from the list together keeps onDestroy
                            // from unregistering this receiver a second time.
                            unregisterReceiver(this);
                            downloadReceivers.remove(this);
                            if (AppConstants.downloadID != null) {
                                AppConstants.downloadID.remove(item.getId());
                            }
                            if (holder != null) {
                                holder.btnDownload.setText("Downloaded");
                            }
                            item.setCancel(false);
                        } else if (cursor.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                            unregisterReceiver(this);
                            downloadReceivers.remove(this);
                        }
                    } else {
                        // the download was cancelled
                        unregisterReceiver(this);
                        downloadReceivers.remove(this);
                    }
                    // Closed on every path through the method.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            };
            downloadReceivers.add(downloadReceiver);
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the package name from the downloaded archive. If that package is already installed,
     * the uninstall prompt is shown instead. When getPackageInfo throws because the package is
     * absent, or the archive cannot be parsed so info is null, the catch opens the system
     * installer on apkFileUri.
     */
    private void installAPKFile() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
            apkPackageName = info.packageName;

            // throws if the package is not installed yet
            pm.getPackageInfo(apkPackageName, 0);

            showUninstallDialog();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (apkFileUri != null) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkFileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_INSTALL);
            }
        }
    }

    /**
     * "Yes" opens the system application settings list, not an uninstall screen. When the user
     * comes back, onActivityResult with REQUEST_CODE_UNINSTALL opens the installer.
     */
    private void showUninstallDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Warning");
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setMessage("You need to uninstall old version first. Do you want to uninstall now?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE_UNINSTALL);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The install result is handled without looking at resultCode, because deleteApkFile
        // itself checks whether the package ended up installed.
        switch (requestCode) {

            case REQUEST_CODE_UNINSTALL:
                if (apkFileUri != null) {
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkFileUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
                break;
            case REQUEST_CODE_INSTALL:
                deleteApkFile();
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Deletes the APK only once its package is installed, so an aborted install leaves the file
     * for downloadApp to reuse. If the package name is unknown, it is read from the archive, and
     * an unreadable archive stops the method. After deletion all three install fields are cleared.
     */
    private void deleteApkFile() {

        if (TextUtils.isEmpty(apkFilePath)) {
            return;
        }
        if (TextUtils.isEmpty(apkPackageName)) {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageArchiveInfo(apkFilePath, 0);
            if (info == null) {
                return;
            }
            apkPackageName = info.packageName;

        }
        if (!isPackageInstalled(apkPackageName)) {
            return;
        }

        File file = new File(apkFilePath);
        if (file.exists()) {
            file.delete();
        }
        apkFilePath = null;
        apkPackageName = null;
        apkFileUri = null;
    }


    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The separator
     * appended to the folder blocks sibling matches: "/sdcard/AppX/a.apk" does not start with
     * "/sdcard/App/". An IOException reaches downloadApp's catch.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reports whether the package manager knows the name; only NameNotFoundException is treated as
     * "not installed".
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
