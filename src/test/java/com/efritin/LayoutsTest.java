/*
 * Inflates every layout in the app's layout folder inside a plain AppCompat activity under
 * Robolectric, and fails with the list of the layouts that threw. Each file name becomes a
 * resource id, and the layout's root tag decides how it is inflated. The folder path is relative,
 * so the test has to run from the module's root folder.
 */
package com.efritin;

import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<>();
        // File.list returns null when the path is not a folder, so a wrong working folder fails
        // here rather than at the assertion.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            String name = file.replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", "com.efritin");
            XmlResourceParser parser = activity.getResources().getLayout(id);
            // This steps past the document start to the root element, whose name is read below.
            while (parser.next() != XmlPullParser.START_TAG) {
                // to the root element
            }
            try {
                // A merge root can only be inflated into a parent it attaches to, so attachToRoot
                // is true just for those layouts.
                inflater.inflate(id, new FrameLayout(activity), "merge".equals(parser.getName()));
            } catch (RuntimeException e) {
                failures.add(name + ": " + e);
            }
        }
        // The count check means a nearly empty folder cannot pass the test.
        assertTrue(failures.toString(), failures.isEmpty() && files.length > 150);
    }
}
