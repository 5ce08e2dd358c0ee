/*
 * Shows the app's settings screen built from R.xml.preferences and keeps each preference's summary
 * text in step with its stored value. onCreatePreferences builds the tree and, on API 30 or later,
 * removes the local folder and hidden-files entries. onStart registers this fragment as a change
 * listener, stores the default SharedPreferences in a static field and fills in the summaries, and
 * onDestroy unregisters the listener. Each change runs onSharedPreferenceChanged, which recomputes
 * the same summaries from the static field and writes the values it read back through one editor.
 * onStart must therefore run before any change arrives.
 */
package app.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.storage.MediaUtils;

import com.caldeto.usbotgtrial.R;

import java.io.File;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Name of the folder under the external storage root. Below API 30, onStart replaces this
     * default with the stored editTextPref value; on later versions it keeps the default.
     */
    public String localFolderName = "JS_USB_OTG";
    /**
     * Computed once when the class loads. The folder summary joins it with File.separator and the
     * folder name, e.g. the root plus "/JS_USB_OTG" for the default.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static, so it is shared by all instances; it is assigned in onStart and read by
     * onSharedPreferenceChanged.
     */
    private static SharedPreferences preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Uses the same application-context default preferences as the registration in onStart, so this
        // removes the same listener.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
        // This assignment comes before the summaries below are computed, and later change
        // callbacks read this same static field.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Below API 30 the folder entry still exists, because onCreatePreferences removes it only
        // on later versions, so its summary shows the full path.
        if (!MediaUtils.isApi30OrLater())
        {
            localFolderName = preferences.getString("editTextPref", "JS_USB_OTG");
            Preference et = findPreference("editTextPref");
            if (et instanceof EditTextPreference)
                ((EditTextPreference) et).setSummary(externalStorageRoot + File.separator + localFolderName);
        }
        // Stored list values are numeric strings, and Integer.parseInt throws
        // NumberFormatException for anything else. Only 0 and 1 get a summary; e.g. "1" shows
        // pref_list_value_1, while any other number leaves the summary as it is.
        String listStringValue = preferences.getString("listPref", getString(R.string.pref_list_default_value));
        Preference lp = findPreference("listPref");
        if (lp instanceof ListPreference)
            if (Integer.parseInt(listStringValue) == 0)
                ((ListPreference) lp).setSummary(getString(R.string.pref_list_value_0));
            else if (Integer.parseInt(listStringValue) == 1)
                ((ListPreference) lp).setSummary(getString(R.string.pref_list_value_1));

        String numberPickerVal = preferences.getString("controller_timeout_list_pref", "3");
        Preference numberPref = findPreference("controller_timeout_list_pref");
        if (numberPref instanceof ListPreference)
        {
            // 0 shows the no-timeout text, and a positive value shows the number with the seconds
            // unit, e.g. "3" gives "3 " plus R.string.mins. Negative values are left unchanged.
            if (Integer.parseInt(numberPickerVal) == 0)
                ((ListPreference) numberPref).setSummary(getString(R.string.pref_tuo_list_value_no_timeout));
            else if (Integer.parseInt(numberPickerVal) > 0)
                ((ListPreference) numberPref).setSummary(numberPickerVal + " " + getString(R.string.mins));
        }

        // Only positive values set a summary, e.g. the default "10" gives "10 " plus
        // R.string.mins. A value of 0 or below leaves the summary unchanged.
        String skipTime = preferences.getString("ff_fr_skip_interval_list_pref", "10");
        Preference skipPref = findPreference("ff_fr_skip_interval_list_pref");
        if (skipPref instanceof ListPreference)
        {
            if (Integer.parseInt(skipTime) > 0)
                ((ListPreference) skipPref).setSummary(skipTime + " " + getString(R.string.mins));
        }


        // The version entry is looked up by key and used without a type or null check.
        Preference pp = findPreference("TextPref");

        try
        {
            // Reads the versionName of this app's own package. If the package manager reports the
            // name as not found, the summary falls back to R.string.notfound.
            String showVersion = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName;
            pp.setSummary(getString(R.string.version) + " " + showVersion);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            pp.setSummary(getString(R.string.notfound));
        }


    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
    {
        // Loads the full tree first, so the entries removed below exist when they are looked up.
        addPreferencesFromResource(R.xml.preferences);

        if (MediaUtils.isApi30OrLater())
        {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("key_preference_screen");

            PreferenceCategory editLocalFolderCategory = (PreferenceCategory) findPreference("key_destination_local_folder_category");
            EditTextPreference et = (EditTextPreference) findPreference("editTextPref");

            PreferenceCategory showHiddenFilesCategory = (PreferenceCategory) findPreference("key_show_hidden_file_category");
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("thirdCheckBoxPref");

            // Each entry is removed from its category before the category is removed from the
            // screen. As a result, on API 30 or later neither the folder field nor the
            // hidden-files checkbox is shown.
            editLocalFolderCategory.removePreference(et);
            preferenceScreen.removePreference(editLocalFolderCategory);

            showHiddenFilesCategory.removePreference(cbp);
            preferenceScreen.removePreference(showHiddenFilesCategory);

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
    {
        // Stays empty on API 30 or later, where it is neither shown nor written back below.
        String folderName = "";
        if (!MediaUtils.isApi30OrLater())
        {
            // Reads from the static field assigned in onStart, not from the sharedPreferences
            // argument, and ignores which key changed, so every summary is recomputed on each
            // call.
            folderName = preferences.getString("editTextPref", "JS_USB_OTG");
            Preference et = findPreference("editTextPref");
            if (et instanceof EditTextPreference)
                ((EditTextPreference) et).setSummary(externalStorageRoot + File.separator + folderName);
        }


        String listStringValue = preferences.getString("listPref", getString(R.string.pref_list_default_value));
        Preference lp = findPreference("listPref");
        if (lp instanceof ListPreference)
            if (Integer.parseInt(listStringValue) == 0)
                ((ListPreference) lp).setSummary(getString(R.string.pref_list_value_0));
            else if (Integer.parseInt(listStringValue) == 1)
                ((ListPreference) lp).setSummary(getString(R.string.pref_list_value_1));

        String numberPickerVal = preferences.getString("controller_timeout_list_pref", "3");
        Preference numberPref = findPreference("controller_timeout_list_pref");
        if (numberPref instanceof ListPreference)
        {
            if (Integer.parseInt(numberPickerVal) == 0)
                ((ListPreference) numberPref).setSummary(getString(R.string.pref_tuo_list_value_no_timeout));
            else if (Integer.parseInt(numberPickerVal) > 0)
                ((ListPreference) numberPref).setSummary(numberPickerVal + " " + getString(R.string.mins));
        }

        String skipTime = preferences.getString("ff_fr_skip_interval_list_pref", "10");
        Preference skipPref = findPreference("ff_fr_skip_interval_list_pref");
        if (skipPref instanceof ListPreference)
        {
            if (Integer.parseInt(skipTime) > 0)
                ((ListPreference) skipPref).setSummary(skipTime + " " + getString(R.string.mins));
        }

        // Defaults to true when the checkbox was never stored, and below API 30 that value is then
        // saved by the editor.
        boolean showHiddenFiles = false;
        if (!MediaUtils.isApi30OrLater())
        {
            showHiddenFiles = preferences.getBoolean("thirdCheckBoxPref", true);
        }

        // Writes back the values just read, defaults included, so a key missing from storage is
        // saved with its default, e.g. controller_timeout_list_pref as "3".
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        preferencesEditor.putString("listPref", listStringValue);

        preferencesEditor.putString("controller_timeout_list_pref", numberPickerVal);

        preferencesEditor.putString("ff_fr_skip_interval_list_pref", skipTime);

        if (!MediaUtils.isApi30OrLater())
        {
            preferencesEditor.putString("editTextPref", folderName);
            preferencesEditor.putBoolean("thirdCheckBoxPref", showHiddenFiles);
        }

        // apply() updates the in-memory values at once and saves to disk asynchronously, without
        // reporting errors.
        preferencesEditor.apply();
    }

}
