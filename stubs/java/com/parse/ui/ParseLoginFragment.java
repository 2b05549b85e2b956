/*
 * Stand-in for ParseUI login (com.parse.ui, not served): the fragment showing the login layout,
 * which the app provides as com_parse_ui_parse_login_fragment.
 */
package com.parse.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ParseLoginFragment extends Fragment {

    /**
     * Only inflates; the library's fragment also wires up its login buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(com.selrivik.bae.R.layout.com_parse_ui_parse_login_fragment, parent, false);
    }
}
