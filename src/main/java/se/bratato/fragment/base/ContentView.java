/*
 * Content and menu hooks a fragment implements so FragmentDelegate can rebuild its view and route
 * menu callbacks back to it.
 */
package se.bratato.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ContentView {


    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void prepareMenu(Menu menu);

    void createMenu(Menu menu, MenuInflater inflater);
}
