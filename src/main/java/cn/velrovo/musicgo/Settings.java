/*
 * Settings screen that loads the preference tree from XML and tells its caller which preference
 * keys the user changed. Plain persistent preferences are tracked through a change listener
 * installed on every leaf of the tree. The three folder entries and the minimum-size entry instead
 * open picker activities on click, and onActivityResult writes what those pickers return. Both
 * paths end in addChangedSettingsKey, which keeps the shared key list and the activity result in
 * step, so the caller gets RESULT_OK with the list as soon as anything has changed.
 */
package cn.velrovo.musicgo;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import cn.velrovo.musicgo.util.PrefUtil;

import java.util.ArrayList;

public class Settings extends PreferenceActivity implements
      Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
   
   /**
    * Result extra holding the ArrayList<String> of changed preference keys, each listed once, in
    * the order they were first changed.
    */
   static final String EXTRA_OUT_CHANGED_SETTINGS = "changed_settings";

   
   /**
    * The request codes are distinct so onActivityResult can tell which picker returned; the first
    * three go to FilePicker and REQ_SELECT_SIZE goes to SizePicker.
    */
   private static final int REQ_SELECT_DOWNLOAD_FOLDER = 1;
   private static final int REQ_SELECT_LYRICS_FOLDER = 2;
   private static final int REQ_SELECT_ARTWORK_FOLDER = 3;
   private static final int REQ_SELECT_SIZE = 4;
   
   private Preference mDownloadFolderPref;
   private Preference mLyricsFolderPref;
   private Preference mArtworkFolderPref;
   
   /**
    * Keys changed during this visit, without duplicates; mReturnedData carries this same list as
    * its result extra.
    */
   private ArrayList<String> mChangedSettings;
   private Intent mReturnedData;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Must run before installChangeListener and the findPreference calls below, which all need
      // the inflated tree.
      addPreferencesFromResource(R.xml.musicgo_settings);
      
      mChangedSettings = new ArrayList<String>();
      mReturnedData = new Intent();
      
      installChangeListener(getPreferenceScreen());
      
      // Get download folder preference
      mDownloadFolderPref = findPreference("pref.download.folder");
      // The summary shows the folder already stored, before the user picks a new one.
      mDownloadFolderPref.setSummary(PrefUtil.getDownloadFolder(this));
      mDownloadFolderPref.setOnPreferenceClickListener(this);
      
      // Get lyrics folder preference
      mLyricsFolderPref = findPreference("pref.lyrics.folder");
      mLyricsFolderPref.setSummary(PrefUtil.getLyricsFolder(this));
      mLyricsFolderPref.setOnPreferenceClickListener(this);
      
      // Get artwork folder preference
      mArtworkFolderPref = findPreference("pref.artwork.folder");
      mArtworkFolderPref.setSummary(PrefUtil.getArtworkFolder(this));
      mArtworkFolderPref.setOnPreferenceClickListener(this);
      
      // Minimum file size
      Preference pref = findPreference("pref.minimum.size");
      pref.setOnPreferenceClickListener(this);
      
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case REQ_SELECT_DOWNLOAD_FOLDER: {
         // A cancelled picker leaves the stored value, the summary and the change list untouched.
         if (resultCode == RESULT_OK) {
            // The path arrives in the "selected_file" extra and is written through PrefUtil rather
            // than through the preference itself, so the key is recorded by hand below.
            String path = data.getStringExtra("selected_file");
            PrefUtil.setStringPref(this, "pref.download.folder", path);
            mDownloadFolderPref.setSummary(path);
            addChangedSettingsKey("pref.download.folder");
         }
         break;
      }
      case REQ_SELECT_LYRICS_FOLDER: {
         if (resultCode == RESULT_OK) {
            String path = data.getStringExtra("selected_file");
            PrefUtil.setStringPref(this, "pref.lyrics.folder", path);
            mLyricsFolderPref.setSummary(path);
            addChangedSettingsKey("pref.lyrics.folder");
         }
         break;
      }
      case REQ_SELECT_ARTWORK_FOLDER: {
         if (resultCode == RESULT_OK) {
            String path = data.getStringExtra("selected_file");
            PrefUtil.setStringPref(this, "pref.artwork.folder", path);
            mArtworkFolderPref.setSummary(path);
            addChangedSettingsKey("pref.artwork.folder");
         }
         break;
      }
      case REQ_SELECT_SIZE: {
         if (resultCode == RESULT_OK) {
            // Falls back to 0 bytes if the extra is absent; no summary is updated for this entry.
            long size = data.getLongExtra(SizePicker.EXTRA_OUT_SIZE, 0);
            PrefUtil.setLongPref(this, "pref.minimum.size", size);
            addChangedSettingsKey("pref.minimum.size");
         }
         break;
      }
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }
   }
   
   /**
    * Walks the tree depth first: groups, the screen included, are only descended into, and each
    * leaf that stores its value gets this activity as its change listener.
    */
   private void installChangeListener(Preference pref) {
      if (pref instanceof PreferenceGroup) {
         PreferenceGroup g = (PreferenceGroup)pref;
         
         final int c = g.getPreferenceCount();
         for (int i = 0; i < c; i++) {
            installChangeListener(g.getPreference(i));
         }
      }
      // Only persistent preferences get the change listener
      else if (pref.isPersistent()) {
         pref.setOnPreferenceChangeListener(this);
      }
   }

   @Override
   public boolean onPreferenceChange(Preference pref, Object obj) {
      // Called before the new value is saved; returning true lets it be stored, so every accepted
      // edit to a tracked preference is recorded.
      addChangedSettingsKey(pref.getKey());
      return true;
   }

   @Override
   public boolean onPreferenceClick(Preference pref) {
      // A key that matches none of the branches below opens nothing, but the click is still
      // reported as handled.
      final String key = pref.getKey();
      if ("pref.download.folder".equals(key)) {
         Intent i = new Intent(this, FilePicker.class);
         i.putExtra("hint",
               getString(R.string.hint_pick_download_folder));
         i.putExtra("folder_only", true);
         // The picker's answer comes back to onActivityResult under this request code.
         startActivityForResult(i, REQ_SELECT_DOWNLOAD_FOLDER);
      }
      else if ("pref.lyrics.folder".equals(key)) {
         Intent i = new Intent(this, FilePicker.class);
         i.putExtra("hint",
               getString(R.string.hint_pick_lyrics_folder));
         i.putExtra("folder_only", true);
         startActivityForResult(i, REQ_SELECT_LYRICS_FOLDER);
      }
      else if ("pref.artwork.folder".equals(key)) {
         Intent i = new Intent(this, FilePicker.class);
         i.putExtra("hint",
               getString(R.string.hint_pick_artwork_folder));
         i.putExtra("folder_only", true);
         startActivityForResult(i, REQ_SELECT_ARTWORK_FOLDER);
      }
      else if ("pref.minimum.size".equals(key)) {
         Intent i = new Intent(this, SizePicker.class);
         // The current threshold, or 0 if it was never set, is passed in so the picker opens on
         // it.
         long size = PrefUtil.getLongPref(this, "pref.minimum.size", 0);
         i.putExtra(SizePicker.EXTRA_IN_SIZE, size);
         startActivityForResult(i, REQ_SELECT_SIZE);
      }
      return true;
   }
   
   /**
    * Adds the key only if it is new, then republishes the whole list as the activity result. The
    * result is therefore current after every call, whenever the user leaves the screen.
    */
   private void addChangedSettingsKey(String key) {
      if (!mChangedSettings.contains(key)) {
         mChangedSettings.add(key);
      }
      if (!mChangedSettings.isEmpty()) {
         mReturnedData.putExtra(EXTRA_OUT_CHANGED_SETTINGS, mChangedSettings);
         setResult(RESULT_OK, mReturnedData);
      } else {
         setResult(RESULT_CANCELED);
      }
   }
   
}
