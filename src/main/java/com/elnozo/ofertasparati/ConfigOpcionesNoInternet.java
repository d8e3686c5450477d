package com.elnozo.ofertasparati;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Settings without a connection: the notifications switch, without the list of cities.
 */
public class ConfigOpcionesNoInternet extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
