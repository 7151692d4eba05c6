/*
 * Checks that Home's search, given a query that matches no file, shows the English no-match
 * message; a box STL is opened first, then Back returns to Home, where the search field is.
 */
package com.caldarel.solidedge;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void searchWithNoMatchSaysSoInEnglish() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
        a.onBackPressed();
        App.find(App.root(a), EditText.class).setText("zzz");
        App.layout(a);
        assertTrue(App.text(App.root(a), "No files match this search.") != null);
    }
}
