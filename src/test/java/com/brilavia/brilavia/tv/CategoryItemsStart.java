package com.brilavia.brilavia.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavia.brilavia.R;
import com.brilavia.brilavia.model.Item;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The start: Robolectric is the host, and this does the host's part that the store screen
 * does in the full app. It reads the items from the file that -Ditems names (by default
 * stubs/items.tsv), starts CategoryItemsActivity with them, prints each row as the screen
 * shows it and writes target/category_items.png.
 * Run: mvn test -Dtest=CategoryItemsStart -Ditems=stubs/items.tsv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryItemsStart {

    /** Reads one item a line: id, name, logo URL, base64 description, video id, APK URL. */
    static ArrayList<Item> readItems(String path) throws IOException {
        ArrayList<Item> items = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] f = line.split("\t", -1);
                items.add(new Item(f[0], f[1], f[2], f[3], f[4], f[5]));
            }
        }
        return items;
    }

    /** Does what Android does before the screen opens, then starts it with the items. */
    static ActivityController<CategoryItemsActivity> start(ArrayList<Item> items) {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.brilavia.brilavia.com.squareup.picasso");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryItemsActivity.class)
                .putExtra("items", items);
        ActivityController<CategoryItemsActivity> controller =
                Robolectric.buildActivity(CategoryItemsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws IOException {
        CategoryItemsActivity activity = start(readItems(System.getProperty("items", "stubs/items.tsv"))).get();
        ListView list = activity.findViewById(R.id.lv_category_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_app_name);
            if (name != null) {
                TextView desc = row.findViewById(R.id.tv_app_desc);
                Button video = row.findViewById(R.id.btnVideo);
                Button download = row.findViewById(R.id.btnDownload);
                System.out.println(name.getText() + " | " + desc.getText() + " | Video "
                        + (video.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " | " + download.getText());
            }
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/category_items.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/category_items.png");
    }
}
