/*
 * Shows one song's name and artist, looks up its playable address in the background, and offers
 * play, append-to-playlist and download actions. onCreate tags a request with a random operation
 * id and asks MGClient either to resolve a known zhangmenUrl or to look the song up by name and
 * artist; the listener callbacks ignore any other id. A successful lookup fills in mSong, makes
 * the button panel visible and sets the activity result to the address and the lyrics id, while a
 * failure shows a toast and closes the screen. The download service is started and bound in
 * onPostCreate and unbound in onDestroy, and the download button is shown only while the service
 * is connected.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovo.musicgo.client.MGClient;
import cn.velrovo.musicgo.client.MGClientListener;
import cn.velrovo.musicgo.client.MGConst;
import cn.velrovo.musicgo.client.MGError;
import cn.velrovo.musicgo.html.Song;
import cn.velrovo.musicgo.util.Utilities;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SongBoard extends Activity implements MGClientListener,
   View.OnClickListener, ServiceConnection {

   /**
    * Serializable Song extra that the caller must supply, because initViews reads its fields
    * directly.
    */
   static final String EXTRA_IN_SONG = "song";
   /**
    * Result extras set once the address is known: the song address as a string and the lyrics id
    * as an int.
    */
   static final String EXTRA_OUT_SONG_URL = "song_url";
   static final String EXTRA_OUT_SONG_LYRICS_ID = "song_lyrics_id";
   
   private TextView mNameText;
   private TextView mArtistText;
   private View mButtonPanel;
   private View mLoadingPanel;
   private Button mDownloadButton;

   /**
    * The song on show; url and lyricsId are filled in by the client callbacks.
    */
   private Song mSong;
   
   private MGClient mClient;
   
   /**
    * Random id of this screen's request; callbacks that carry any other id are ignored.
    */
   private String mOpId;
   
   /**
    * Null until the download service binds and again after it disconnects; the download click
    * checks it.
    */
   private IDownloadService mService;

   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_song_board);
      
      init();
      initViews();
      
      mOpId = UUID.randomUUID().toString();
      // Without a zhangmenUrl, the combined lookup also yields the lyrics id; with one, only the
      // address is requested and lyricsId keeps the value it came in with.
      if (TextUtils.isEmpty(mSong.zhangmenUrl)) {
         mClient.getSongUrlAndLyricsId(mOpId, mSong.name, mSong.artist);
      } else {
         mClient.getSongUrl(mOpId, mSong.zhangmenUrl);
      }
   }

   @Override
   protected void onDestroy() {
      // The listener is cleared before the client is dropped, so the client no longer calls back
      // into a destroyed activity.
      mClient.setListener(null);
      mClient = null;
      // Pairs with the bindService call in onPostCreate.
      unbindService(this);
      super.onDestroy();
   }
   
   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      
      DownloadService.startService(this);
      Intent i = new Intent(this, DownloadService.class);
      // BIND_AUTO_CREATE creates the service if it is not already running; the binder arrives in
      // onServiceConnected.
      bindService(i, this, BIND_AUTO_CREATE);
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      mService = IDownloadService.Stub.asInterface(service);
      // The download button appears only once a binder exists, so a click on it normally finds
      // mService set.
      mDownloadButton.setVisibility(View.VISIBLE);
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      mService = null;
      mDownloadButton.setVisibility(View.GONE);
   }


   private void init() {
      // Read before initViews, which dereferences mSong.
      mSong = (Song)getIntent().getSerializableExtra(EXTRA_IN_SONG);
      
      mClient = new MGClient();
      mClient.setListener(this);
   }
   
   private void initViews() {
      mNameText = (TextView)findViewById(R.id.tv_song);
      mNameText.setText(mSong.name);
      
      mArtistText = (TextView)findViewById(R.id.tv_artist);
      mArtistText.setText(mSong.artist);
      
      mButtonPanel = findViewById(R.id.ll_button_panel);
      mLoadingPanel = findViewById(R.id.ll_progress_panel);

      mDownloadButton = (Button)findViewById(R.id.btn_download);
      // Stays hidden until onServiceConnected runs.
      mDownloadButton.setVisibility(View.GONE);
      
      Button button = (Button)findViewById(R.id.btn_play);
      button.setOnClickListener(this);
      button = (Button)findViewById(R.id.btn_add_to_playlist);
      button.setOnClickListener(this);
      button = (Button)findViewById(R.id.btn_download);
      button.setOnClickListener(this);
      
      mLoadingPanel.setVisibility(View.GONE);
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btn_play: {
         Intent i = new Intent(this, Player.class);
         // A one-track playlist built from the current Song is handed to Player, and this screen
         // then closes.
         ArrayList<Track> playList = new ArrayList<Track>(1);
         Track track = new Track(mSong.name, mSong.zhangmenUrl, mSong.artist,
               mSong.album, mSong.lyricsId, -1L, -1L);
         playList.add(track);
         i.putParcelableArrayListExtra("playlist", playList);
         startActivity(i);
         finish();
         break;
      }
      case R.id.btn_add_to_playlist: {
         Track track = new Track(mSong.name, mSong.zhangmenUrl, mSong.artist,
               mSong.album, mSong.lyricsId, -1L, -1L);
         final ArrayList<Track> trackList = new ArrayList<Track>();
         trackList.add(track);
         
         // Sent as a broadcast carrying the "append_tracks" command and the track list; this
         // screen finishes at once without waiting for a reply.
         Intent intent = new Intent("cn.velrovo.musicgo.SERVICECMD");
         intent.putExtra("command", "append_tracks");
         intent.putParcelableArrayListExtra("track_list", trackList);
         sendBroadcast(intent);
         
         finish();
         break;
      }
      case R.id.btn_download: {
         // Without external storage, the screen stays open and shows a toast; otherwise it closes
         // after whichever outcome follows.
         if (Utilities.hasExternalStorage()) {
            if (mService != null) {
               try {
                  // The duplicate check is done by name and artist through the service binder; a
                  // RemoteException only logs a warning.
                  if (mService.isQueued(mSong.name, mSong.artist)) {
                     Toast.makeText(this, String.format(
                           getString(R.string.toast_song_x_is_queued_already),
                           mSong.name), Toast.LENGTH_SHORT).show();
                  } else {
                     mService.addDownload(mSong.name, mSong.artist, mSong.album,
                           mSong.lyricsId, mSong.zhangmenUrl);
                     Toast.makeText(this, String.format(
                           getString(R.string.toast_song_x_is_added_to_queue),
                           mSong.name), Toast.LENGTH_SHORT).show();
                  }
               } catch (RemoteException e) {
                  Log.w("MusicGo", "failed to add download of " + mSong.name);
               }
            } else {
               Toast.makeText(this, R.string.toast_failed_start_download_service,
                     Toast.LENGTH_SHORT).show();
            }
            finish();
         } else {
            Toast.makeText(this, R.string.toast_no_sd_card,
                  Toast.LENGTH_SHORT).show();
         }
         break;
      }
      }
   }

   // ------------------------------------------------------------------------
   // MGClientListener
   // ------------------------------------------------------------------------
   @Override
   public void clientDidFailWithError(MGError error) {
      // Only a failure of this screen's song-address request closes it; errors that carry another
      // op id or another command are ignored.
      if (mOpId.equals(error.opId) && error.command == MGConst.C_GET_SONG_URL) {
         // Notify the user and close
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Toast.makeText(SongBoard.this,
                     R.string.toast_failed_to_get_song_url,
                     Toast.LENGTH_SHORT).show();
               finish();
            }
         });
      }
   }

   /**
    * This screen issues none of these requests, so these callbacks are left empty.
    */
   @Override
   public void clientDidGetNewTop100(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetEuropeUSArtist(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetJapanKoreanArtist(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetArtistOfIndex(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetSongOfIndex(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetTop200Artist(String opId, byte[] data) {
   }

   @Override
   public void clientDidSearchMp3(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetSongOfArtist(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetSongCategories(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetSongSubCategories(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetSongOfCategory(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetWordSuggestion(String opId, List<String> wordList) {
   }

   @Override
   public void clientDidGetTop500(String opId, byte[] data) {
   }

   @Override
   public void clientDidGetSongUrl(String opId, String songUrl) {
      if (mOpId.equals(opId)) {
         // Stored before posting, so the runnable reads the new address.
         mSong.url = songUrl;
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               mButtonPanel.setVisibility(View.VISIBLE);
               mLoadingPanel.setVisibility(View.GONE);
               Intent data = new Intent();
               data.putExtra(EXTRA_OUT_SONG_URL, mSong.url);
               // On this path the lyrics id is the one the Song came in with, since only the
               // address was requested.
               data.putExtra(EXTRA_OUT_SONG_LYRICS_ID, mSong.lyricsId);
               setResult(RESULT_OK, data);
            }
         });
      }
   }

   @Override
   public void clientDidGetSongUrlAndLyricsId(String opId, byte[] response) {
      // Parses the XML reply. The count element decides whether to search at all; then each url
      // element with non-empty encode and decode gives an address made of encode up to and
      // including its last '/' plus decode. A later matching element overwrites an earlier one.
      // Example: encode "a/b/x" with decode "y.mp3" gives "a/b/y.mp3".
      if (mOpId.equals(opId)) {
         String url = null;
         int lrcId = 0;
         try {
            // The response bytes are decoded as GBK and re-encoded as UTF-8 before parsing.
            String sdata = new String(response, "gbk");
            byte[] data = sdata.getBytes("utf-8");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the server response
            try {
               factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
               // Parser does not support these features
            }
            DocumentBuilder docb = factory.newDocumentBuilder();
            Document doc = docb.parse(new ByteArrayInputStream(data));
            Element root = doc.getDocumentElement();
            
            // Get count of <url> elements
            Node node = XPathAPI.selectSingleNode(root, "/result/count");
            // Zero or less skips the list; otherwise count is replaced by the actual number of url
            // elements.
            int count = Utilities.getInt(node.getTextContent());
            
            if (count > 0) {
               // Get all <url> elements
               NodeList list = XPathAPI.selectNodeList(root, "/result/url");
               count = list.getLength();
               for (int i = 0; i < count; i++) {
                  // Get sub elements <encode>, <decode> and <lrcid>
                  node = list.item(i);
                  Node nEncode = XPathAPI.selectSingleNode(node, "./encode");
                  Node nDecode = XPathAPI.selectSingleNode(node, "./decode");
                  Node nLrcid = XPathAPI.selectSingleNode(node, "./lrcid");
                  String encode = nEncode.getTextContent();
                  String decode = nDecode.getTextContent();
                  if (!TextUtils.isEmpty(encode) && !TextUtils.isEmpty(decode)) {
                     int eIndex = encode.lastIndexOf('/');
                     // An encode value without a '/' adds nothing.
                     if (eIndex != -1) {
                        StringBuilder buf = new StringBuilder(encode.substring(0, eIndex + 1));
                        buf.append(decode);
                        url = buf.toString();
                        // lrcId is taken from the same element that supplied the address.
                        lrcId = Utilities.getInt(nLrcid.getTextContent());
                     }
                  }
               }
            }
         } catch (Exception e) {
            // Any exception, a missing element included, leaves url at whatever the loop had
            // reached; if nothing was built, the failure branch below runs.
            System.out.println(e);
         }
         
         // No usable address leads to the same toast and close as clientDidFailWithError.
         if (url == null) {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  Toast.makeText(SongBoard.this,
                        R.string.toast_failed_to_get_song_url,
                        Toast.LENGTH_SHORT).show();
                  finish();
               }
            });
         } else {
            // Written here and then read inside the runnable on the UI thread.
            mSong.url = url;
            mSong.lyricsId = lrcId;
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  mButtonPanel.setVisibility(View.VISIBLE);
                  mLoadingPanel.setVisibility(View.GONE);
                  Intent data = new Intent();
                  data.putExtra(EXTRA_OUT_SONG_URL, mSong.url);
                  data.putExtra(EXTRA_OUT_SONG_LYRICS_ID, mSong.lyricsId);
                  setResult(RESULT_OK, data);
               }
            });
         }
      }
   }

}
