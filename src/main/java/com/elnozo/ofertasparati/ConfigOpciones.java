/*
 * Builds settings from the preferences XML. When the "datos" argument parses as a JSON array, it
 * adds a category holding a single-choice city list saved under "ubicacion". Cities are sorted by
 * "cp" and each is shown as "cp name". That same text is both entry and stored value, so the saved
 * preference is the display string. The summary shows the saved choice or a prompt, and is updated
 * on each change.
 */
package com.elnozo.ofertasparati;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Settings with the list of cities: "datos" is the backend's city list as JSON text. When it is
 * not a JSON array the list is left out.
 */
public class ConfigOpciones extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);

        ArrayList<HashMap<String, String>> arraylist;
        try {
            // If "datos" is not valid JSON array text, the method returns here and the screen
            // shows only the XML preferences.
            arraylist = Configuracion.leerCiudades(new JSONArray(getArguments().getString("datos")));
        } catch (JSONException e) {
            return;
        }

        Collections.sort(arraylist, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // A string comparison, not a numeric one: "08001" sorts before "28001", and a
                // shorter code such as "9" would sort after "10000".
                return lhs.get("cp").compareTo(rhs.get("cp"));
            }
        });

        CharSequence datos[] = new String[arraylist.size()];
        for (int j = 0; j < arraylist.size(); j++) {
            datos[j] = arraylist.get(j).get("cp") + " " + arraylist.get(j).get("name");
        }

        PreferenceCategory mainCategory = new PreferenceCategory(getActivity());
        PreferenceScreen root = getPreferenceScreen();

        mainCategory.setTitle(getString(R.string.ubic_city));
        root.addPreference(mainCategory);

        ListPreference listPref = new ListPreference(getActivity());
        listPref.setKey("ubicacion");
        listPref.setEntries(datos);
        // Entries and values are identical, so a saved value such as "28001 Madrid" holds code and
        // name together and can serve as the summary unchanged.
        listPref.setEntryValues(datos);
        listPref.setDialogTitle(getString(R.string.ubic_text1));
        listPref.setTitle(getString(R.string.ubic_text2));

        String ciudad = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("ubicacion", "nada");
        // "nada" is the default meaning nothing has been saved yet, which brings up the prompt
        // text instead.
        if (ciudad.equals("nada")) {
            listPref.setSummary(getString(R.string.ubic_spinner));
        } else {
            listPref.setSummary(ciudad);
        }

        mainCategory.addPreference(listPref);

        listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                // Returning true lets the new value be stored. The summary is set beforehand from
                // the same value.
                return true;
            }
        });
    }
}
