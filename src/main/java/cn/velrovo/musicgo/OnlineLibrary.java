/*
 * Presents an online music catalog as one list screen that moves between levels: a top menu, song
 * and artist charts, alphabetical indices, categories, song lists, search suggestions and search
 * results. mListMode selects which backing collection the adapter reads and what a click does.
 * Clicking a row either switches mode locally or shows the loading panel and asks MGClient for
 * data, tagging the request with a fresh UUID held in mOpId. Each client callback drops any reply
 * whose op id is no longer current, parses the payload into the shared lists, and posts the mode
 * switch, list reload and title broadcast to the UI thread. Back walks the modes upward and
 * finishes the activity from the top menu, while tapping a song opens SongBoard, whose result
 * writes a URL and lyrics id back into that song.
 */
package cn.velrovo.musicgo;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovo.musicgo.client.MGClient;
import cn.velrovo.musicgo.client.MGClientListener;
import cn.velrovo.musicgo.client.MGError;
import cn.velrovo.musicgo.html.Artist;
import cn.velrovo.musicgo.html.MP3ListProcessor;
import cn.velrovo.musicgo.html.Song;
import cn.velrovo.musicgo.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineLibrary extends ListActivity implements
		MGClientListener, View.OnClickListener, TextWatcher {
	
	/**
	 * Tags mark which layout a row view was inflated from; a cell builder reuses convertView only
	 * when its tag equals that builder's own tag string, and otherwise inflates a new row.
	 */
	private static final String TAG_MENU = "0";
	private static final String TAG_LOADING = "1";
	private static final String TAG_TRACK = "2";
	private static final String TAG_ARTIST = "3";
	private static final String TAG_HEADER = "4";
	private static final String TAG_SEARCHED_TRACK = "5";
	
	/**
	 * Request code that routes SongBoard's result to the right case in onActivityResult.
	 */
	private static final int REQ_SONG_BOARD = 1;
	
	private List<String> mTopCategories;
	private List<String> mSubCategories;
	
	/**
	 * List modes stored in mListMode: values below 100 are song-side levels, 101 to 106
	 * artist-side levels, 200 and 201 search. getCount, getView, onListItemClick, doBack and
	 * updateTitle each switch on them, so a new mode needs a case in every one of them.
	 */
	private static final int LIST_TOP_ITEM = 0;
	private static final int LIST_TOP_100_NEW_SONG = 1;
	private static final int LIST_TOP_500_SONG = 3;
	private static final int LIST_SONG_INDICES = 4;
	private static final int LIST_SONG_CATEGORIES = 5;
	private static final int LIST_SONG_SUB_CATEGORIES = 6;
	private static final int LIST_SONG_INDEX = 7;
	private static final int LIST_SONG_OF_CATEGORY = 8;
	
	private static final int LIST_TOP_200_ARTIST = 101;
	private static final int LIST_JAPAN_KOREAN_ARTIST = 102;
	private static final int LIST_EUROPE_US_ARTIST = 103;
	private static final int LIST_ARTIST_INDICES = 104;
	private static final int LIST_ARTIST_INDEX = 105;
	private static final int LIST_SONG_OF_ARTIST = 106;
	
	private static final int LIST_SEARCHING = 200; // prompt / suggestion
	private static final int LIST_SEARCHED = 201;
	
	/**
	 * Labels of the top menu, loaded from resources; their positions 0 to 7 are the ones
	 * doTopItemClicked and updateTitle hard-code, so the resource order must match those switches.
	 */
	private String[] mTopItems;
	/**
	 * Clicked positions are kept so the follow-up request and updateTitle read the same entry;
	 * mSelectedIndex is shared by the song and artist indices, with 0 standing for the numeric
	 * entry.
	 */
	private int mSelectedTopCategoryIndex;
	private int mSelectedSubCategoryIndex;
	private int mSelectedIndex;
	private String[] mIndices;
	
	private MGClient mClient;
	private List<Song> mSongs;
	private List<Artist> mArtists;
	/**
	 * Null means a suggestion request is pending and the adapter shows a loading row; an empty
	 * list means the reply had no words.
	 */
	private List<String> mWords;
	private int mListMode;
	/**
	 * Set by a back key-down with no repeat and consumed on key-up, so only one full press
	 * triggers doBack.
	 */
	private boolean mBackKeyTracking;
	
	/**
	 * Artist whose songs were last requested; its name becomes the title of LIST_SONG_OF_ARTIST.
	 */
	private Artist mArtist;
	
	private EditText mSearchText;
	/**
	 * Last keyword sent for suggestions or search; null or empty means no search is in progress,
	 * which afterTextChanged uses to tell starting a search from leaving one.
	 */
	private String mOldKeyword;
	
	/**
	 * Position in mSongs of the song opened in SongBoard, used to find it again when the result
	 * returns.
	 */
	private int mClickedSong;
	/**
	 * Mode to return to from an artist's songs, since those can be reached from any of the four
	 * artist lists.
	 */
	private int mPreviousListMode;
	
	private View mLoadingPanel;
	private ListView mListView;
	/**
	 * Id of the only request whose reply is still wanted; every new request, and every level
	 * change in doBack, replaces it.
	 */
	private String mOpId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_online_library);
		// init creates the client and lists before initViews installs the adapter that reads them.
		init();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		// Detaches this activity from the client before releasing it, so the client no longer
		// refers back to a destroyed screen.
		mClient.setListener(null);
		mClient = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Starts with the loading panel hidden; mListMode starts at its default 0, LIST_TOP_ITEM,
		// so the top menu is what appears.
		showList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is only marked on its first key-down and acted on at key-up; returning true keeps
		// the default back handling from running, so doBack alone decides whether to finish.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mBackKeyTracking = true;
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		if(keyCode == KeyEvent.KEYCODE_BACK && mBackKeyTracking) {
			mBackKeyTracking = false;
			doBack();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
	
	private void doBack() {
		// Moves one level up from the current mode and clears the collection the left level was
		// showing. While the loading panel is visible the press does nothing, so a pending request
		// keeps its screen. Modes without a parent, including the top menu, finish the activity.
		boolean finish = false;
		if(!isLoading()) {
			switch (mListMode) {
			case LIST_TOP_100_NEW_SONG: // fall through
			case LIST_TOP_500_SONG: // fall through
			case LIST_SONG_CATEGORIES: // fall through
			case LIST_SONG_INDICES:
				mSongs.clear();
				mListMode = LIST_TOP_ITEM;
				break;
			case LIST_SONG_SUB_CATEGORIES:
				mListMode = LIST_SONG_CATEGORIES;
				break;
			case LIST_SONG_OF_CATEGORY:
				mSongs.clear();
				mListMode = LIST_SONG_SUB_CATEGORIES;
				break;
			case LIST_SONG_INDEX: 
				mSongs.clear();
				mListMode = LIST_SONG_INDICES;
				break;
			case LIST_TOP_200_ARTIST: // fall through
			case LIST_JAPAN_KOREAN_ARTIST: // fall through
			case LIST_EUROPE_US_ARTIST: // fall through
			case LIST_ARTIST_INDICES:
				mArtists.clear();
				mListMode = LIST_TOP_ITEM;
				break;
			case LIST_ARTIST_INDEX:
				mArtists.clear();
				mListMode = LIST_ARTIST_INDICES;
				break;
				
			case LIST_SONG_OF_ARTIST:
				// mArtists was not cleared when the songs were fetched, so the artist list being
				// returned to still holds its rows.
				mListMode = mPreviousListMode;
				break;
				
			case LIST_SEARCHING:
				// mOldKeyword is cleared before setText so the text watcher, seeing no previous
				// keyword, does nothing for the now empty text.
				mOldKeyword = null;
				mSearchText.setText(null);
				mListMode = LIST_TOP_ITEM;
				mWords = null;
				break;
			case LIST_SEARCHED:
				// Returns to suggestions; if mWords is still set, the check below makes no new
				// request and the old words are shown again.
				mListMode = LIST_SEARCHING;
				break;
				
			default:
				finish = true;
			}
		}
		if (finish) {
			finish();
		} else {
			// Drops any response still in flight for the level being left. Suggestions that a
			// search dropped before they arrived are asked for again.
			pumpOpId();
			if (mListMode == LIST_SEARCHING && mWords == null) {
				mClient.getWordSuggestion(mOpId, mOldKeyword);
			}
			updateTitle();
			reloadList();
			showList();
		}
	}
	
	private void init() {
		mClient = new MGClient();
		mClient.setListener(this);
		mSongs = new ArrayList<Song>();
		mArtists = new ArrayList<Artist>();
		mTopCategories = new ArrayList<String>();
		mSubCategories = new ArrayList<String>();
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mTopItems = getResources().getStringArray(R.array.online_top_items);
		// Index labels for both index lists; row 0 is sent to the server as "0" rather than as its
		// label.
		mIndices = getResources().getStringArray(R.array.indices);
	}
	
	private void initViews() {
		mLoadingPanel = findViewById(R.id.ll_progress_panel);
		mListView = (ListView) findViewById(android.R.id.list);
		mSearchText = (EditText) findViewById(R.id.et_search);
		mSearchText.addTextChangedListener(this);
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		setListAdapter(new MusicAdapter());
	}
	
	private boolean isLoading() {
		// The loading panel's visibility doubles as the busy flag that doBack and afterTextChanged
		// check.
		return mLoadingPanel.getVisibility() == View.VISIBLE; 
	}
	
	private void showLoading() {
		mLoadingPanel.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}
	
	private void showList() {
		mLoadingPanel.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	private String pumpOpId() {
		// A fresh random UUID per request; a callback carrying any other op id is ignored.
		mOpId = UUID.randomUUID().toString();
		return mOpId;
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the decor view's window token, so it does not depend on which view has focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// Trimmed, so a keyword of only spaces counts as empty.
			mOldKeyword = mSearchText.getText().toString().trim();			
			if (TextUtils.isEmpty(mOldKeyword)) {
				Toast.makeText(this, R.string.toast_please_enter_keyword, Toast.LENGTH_SHORT).show();
				// A new op id makes any pending reply stale, so it cannot replace the top menu
				// shown next.
				pumpOpId();
				mListMode = LIST_TOP_ITEM;
				reloadList();
				showList();
			} else {
				showLoading();
				// The list mode is left as it is until clientDidSearchMp3 delivers the results.
				mClient.searchMp3(pumpOpId(), mOldKeyword);
			}
			hideKeyboard();
			break;
		default:
			break;
		}		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Typing while a request is loading is ignored. Clearing the text after a keyword returns
		// to the top menu; any non-empty text enters LIST_SEARCHING with mWords null, shown as a
		// header plus a loading row, and sends a suggestion request under a new op id. Typing "ab"
		// one letter at a time sends two requests, and only the reply for "ab" is kept.
		if (!isLoading()) {				
			String keyword = s.toString().trim();	
			if (TextUtils.isEmpty(keyword)) {
				if (!TextUtils.isEmpty(mOldKeyword)) {
					mOldKeyword = keyword;
					mListMode = LIST_TOP_ITEM;
					reloadList();
					updateTitle();
				}
			} else {
				if (TextUtils.isEmpty(mOldKeyword)) {
					// Makes the list visible when a search starts from an empty keyword.
					showList();
				}
				mOldKeyword = keyword;
				mListMode = LIST_SEARCHING;
				mWords = null;
				mClient.getWordSuggestion(pumpOpId(), mOldKeyword);
				reloadList();
				updateTitle();
			}			
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (mListMode) {
		case LIST_ARTIST_INDICES:
			// fall through
		case LIST_SONG_INDICES:
			doIndexClicked(position);
			break;
		case LIST_SEARCHING:
			// Row 0 is the header, and with no words row 1 is only the loading or no-suggestion
			// row, so a search is sent only for rows 1 to n when words exist, using
			// mWords.get(position - 1).
			if (mWords != null && !mWords.isEmpty() && position > 0) {
				showLoading();
				mClient.searchMp3(pumpOpId(), mWords.get(position - 1));
				hideKeyboard();
			}
			break;
		case LIST_SONG_OF_ARTIST:
			// fall through
		case LIST_SEARCHED:
			// fall through
		case LIST_TOP_100_NEW_SONG:
			// fall through
		case LIST_TOP_500_SONG:
			// fall through
		case LIST_SONG_INDEX:
			// fall through
		case LIST_SONG_OF_CATEGORY:
			{
				// Remembered so onActivityResult can update this same song.
				mClickedSong = position;
				Song song = mSongs.get(position);
				// A song without a name does not open SongBoard; a toast is shown instead.
				if (TextUtils.isEmpty(song.name)) {
					Toast.makeText(this, R.string.toast_cannot_open_song_board, Toast.LENGTH_SHORT).show();
				} else {
					Intent it = new Intent(this, SongBoard.class);
					it.putExtra("song", song);
					startActivityForResult(it, REQ_SONG_BOARD);
				}
			}
			break;
			
		case LIST_TOP_ITEM:
			doTopItemClicked(position);
			break;

		case LIST_SONG_CATEGORIES:
			doTopCategoryClicked(position);
			break;
			
		case LIST_SONG_SUB_CATEGORIES:
			doSubCategoryClicked(position);
			break;
			
		case LIST_TOP_200_ARTIST:
			// fall through
		case LIST_JAPAN_KOREAN_ARTIST:
			// fall through
		case LIST_EUROPE_US_ARTIST:
			// fall through
		case LIST_ARTIST_INDEX:
			// The picked artist is kept in mArtist for the title of the song list that follows.
			mArtist = mArtists.get(position);	
			showLoading();
			getSongOfArtist(mArtist);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_SONG_BOARD:
			// Only a non-empty URL is written back, with the lyrics id defaulting to 0 when
			// absent. The song is found again by mClickedSong, so mSongs must still be the list
			// the song was opened from.
			if (resultCode == RESULT_OK) {
				String url = data.getStringExtra("song_url");
				int lyricsId = data.getIntExtra("song_lyrics_id", 0);
				if (!TextUtils.isEmpty(url)) {
					Song song = mSongs.get(mClickedSong);
					song.url = url;
					song.lyricsId = lyricsId;
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	private void doTopCategoryClicked(int position) {
		showLoading();
		// The position indexes mTopCategories; getSongSubCategories reads it back to name the
		// category in the request.
		mSelectedTopCategoryIndex = position;
		getSongSubCategories();
	}
	
	private void doSubCategoryClicked(int position) {
		showLoading();
		mSelectedSubCategoryIndex = position;
		getSongOfCategory();
	}
	
	private void doIndexClicked(int position) {
		// Shared by the song and artist indices, with mListMode deciding which request is sent.
		// Position 0 is sent as "0" whatever its label, and any other position sends its own
		// label; position 3, for example, sends mIndices[3].
		showLoading();
		mSelectedIndex = position;
		String index;
		if (position == 0) {
			index = "0";
		} else {
			index = mIndices[position];
		}
		if (mListMode == LIST_ARTIST_INDICES) {
			getArtistOfIndex(index);
		} else {
			getSongOfIndex(index);
		}
	}
	
	private void doTopItemClicked(int position) {
		// Positions follow the mTopItems order and the titles in updateTitle. Positions 2 and 7
		// only switch to a locally held index list, with no request; the others show loading and
		// leave the mode change to the matching callback.
		switch (position) {
		case 0:
			showLoading();
			getTop100NewSong();
			break;
			
		case 1:
			showLoading();
			getTop500Song();
			break;
			
		case 2:
			mListMode = LIST_SONG_INDICES;
			updateTitle();
			reloadList();
			break;
			
		case 3:
			showLoading();
			getSongCategories();
			break;
			
		case 4:
			showLoading();
			getTop200Artist();
			break;
			
		case 5:
			showLoading();
			getJapanKoreanArtist();
			break;
			
		case 6:
			showLoading();
			getEuropeUSArtist();
			break;
			
		case 7:
			mListMode = LIST_ARTIST_INDICES;
			updateTitle();
			reloadList();
			break;
			
		default:
			break;
		}
	}
	
	private void getSongOfArtist(Artist artist) {
		// Each request helper pumps a new op id, so only the reply to the latest click is kept.
		mClient.getSongOfArtist(pumpOpId(), artist);
	}

	private void getSongOfIndex(String index) {
		mClient.getSongOfIndex(pumpOpId(), index);
	}
	
	private void getArtistOfIndex(String index) {
		mClient.getArtistOfIndex(pumpOpId(), index);
	}
	
	private void getTop200Artist() {
		mClient.getTop200Artist(pumpOpId());
	}
	
	private void getEuropeUSArtist() {
		mClient.getEuropeUSArtist(pumpOpId());
	}
	
	private void getJapanKoreanArtist() {
		mClient.getJapanKoreanArtist(pumpOpId());
	}
	
	private void getTop500Song() {
		mClient.getTop500Song(pumpOpId());
	}
	
	private void getSongCategories() {
		mClient.getSongCategories(pumpOpId());
	}
	
	private void getSongSubCategories() {
		mClient.getSongSubCategories(pumpOpId(), mTopCategories.get(mSelectedTopCategoryIndex));
	}
	
	private void getSongOfCategory() {
		mClient.getSongOfCategory(pumpOpId(), mSubCategories.get(mSelectedSubCategoryIndex));
	}
	
	private void getTop100NewSong() {
		mClient.getTop100NewSong(pumpOpId());
	}
	
	private void reloadList() {
	    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		// Also scrolls back to the first row, so each new level starts at its top.
		getListView().setSelectionFromTop(0, 0);
	}
	
	/**
	 * Reads whichever collection mListMode selects and holds no data of its own, so callers must
	 * call reloadList after changing the mode or a list.
	 */
	private final class MusicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// In LIST_SEARCHING one row is added for the header: no words yet, or none found,
			// gives 2 rows (header plus a loading or no-suggestion row), while three words give 4.
			// Modes with no case give 0 rows.
			int count = 0;
			switch (mListMode) {
			case LIST_ARTIST_INDICES: // fall through
			case LIST_SONG_INDICES:
				count = mIndices.length;
				break;
			case LIST_ARTIST_INDEX: // fall through
			case LIST_TOP_200_ARTIST: // fall through
			case LIST_JAPAN_KOREAN_ARTIST: // fall through
			case LIST_EUROPE_US_ARTIST:
				count = mArtists.size();
				break;
			case LIST_SONG_OF_CATEGORY: // fall through
			case LIST_SONG_OF_ARTIST: // fall through
			case LIST_SONG_INDEX: // fall through
			case LIST_SEARCHED: // fall through
			case LIST_TOP_500_SONG: // fall through
			case LIST_TOP_100_NEW_SONG:
				count = mSongs.size();
				break;
			case LIST_TOP_ITEM:
				count = mTopItems.length;
				break;
			case LIST_SONG_SUB_CATEGORIES:
				count = mSubCategories.size();
				break;
			case LIST_SONG_CATEGORIES:
				count = mTopCategories.size();
				break;
			case LIST_SEARCHING:
				if (mWords == null) {
					count = 1;
				} else if (mWords.isEmpty()) {
					count = 1;
				} else {
					count = mWords.size();
				}
				count++;
				break;				
			default:				
				break;
				
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are handed out; click handling reads the backing lists directly by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (mListMode) {
			case LIST_ARTIST_INDICES: // fall through
			case LIST_SONG_INDICES:
				convertView = newMenuItemCell(position, convertView, parent, mIndices[position], 0);
				break;
			case LIST_ARTIST_INDEX: // fall through
			case LIST_TOP_200_ARTIST: // fall through
			case LIST_JAPAN_KOREAN_ARTIST: // fall through
			case LIST_EUROPE_US_ARTIST:
				convertView = newArtistCell(position, convertView, parent);
				break;
			case LIST_SONG_OF_CATEGORY: // fall through
			case LIST_SONG_OF_ARTIST: // fall through
			case LIST_SONG_INDEX: // fall through
			case LIST_TOP_500_SONG: // fall through
			case LIST_TOP_100_NEW_SONG:
				convertView = newTrackCell(position, convertView, parent);
				break;
			case LIST_SONG_CATEGORIES:
				convertView = newMenuItemCell(position, convertView, parent, mTopCategories.get(position), 0);
				break;
			case LIST_SONG_SUB_CATEGORIES:
				convertView = newMenuItemCell(position, convertView, parent, mSubCategories.get(position), 0);
				break;
			case LIST_TOP_ITEM:
				// The icon array is read in the same order as mTopItems; a missing entry gives 0,
				// which newMenuItemCell treats as no icon. The TypedArray is recycled once its id
				// has been read.
				TypedArray icons = getResources().obtainTypedArray(R.array.online_top_item_icons);
				convertView = newMenuItemCell(position, convertView, parent, mTopItems[position], 
						icons.getResourceId(position, 0));
				icons.recycle();
				break;
			case LIST_SEARCHED:
				convertView = newSearchedTrackCell(position, convertView, parent);
				break;
			case LIST_SEARCHING:
				// Row 0 is the suggestion header; later rows map to mWords at position - 1.
				if (position == 0) {
					convertView = newHeaderCell(position, convertView, parent, 
							getString(R.string.header_suggestion));
				} else {
					if (mWords == null) {
						convertView = newLoadingCell(position, convertView, parent);
					} else if (mWords.isEmpty()) {
						convertView = newMenuItemCell(position, convertView, parent, 
								getString(R.string.no_suggestion), 0);
					} else {
						convertView = newMenuItemCell(position, convertView, parent, 
								mWords.get(position - 1), 0);
					}
				}
				break;
				
			default:				
				break;
				
			}
			return convertView;
		}
		
		private View newLoadingCell(int position, View convertView, ViewGroup parent) {
			if (convertView == null || !TAG_LOADING.equals(convertView.getTag())) {
				convertView = LayoutInflater.from(OnlineLibrary.this).inflate(R.layout.list_item_loading, null);
				convertView.setTag(TAG_LOADING);
			}
			return convertView;
		}
		
		private View newHeaderCell(int position, View convertView, ViewGroup parent, String text) {
			if (convertView == null || !TAG_HEADER.equals(convertView.getTag())) {
				convertView = LayoutInflater.from(OnlineLibrary.this).inflate(R.layout.list_item_header, null);
				convertView.setTag(TAG_HEADER);
			}
			((TextView)convertView).setText(text);
			return convertView;
		}
		
		private View newArtistCell(int position, View convertView, ViewGroup parent) {
			if (convertView == null || !TAG_ARTIST.equals(convertView.getTag())) {
				convertView = LayoutInflater.from(OnlineLibrary.this).inflate(R.layout.list_item_artist, null);
				convertView.setTag(TAG_ARTIST);
				// The holder replaces the tag string as the view's tag and keeps the found text
				// views for the fill step below.
				ArtistViewHolder vh = new ArtistViewHolder();
				vh.artistText = (TextView) convertView.findViewById(R.id.tv_artist);
				vh.tracksText = (TextView) convertView.findViewById(R.id.tv_tracks_of_artist);
				convertView.setTag(vh);
			}
			Artist artist = mArtists.get(position);
			ArtistViewHolder vh = (ArtistViewHolder) convertView.getTag();
			// Rows are numbered from 1, so position 0 shows "1. " before the name.
			vh.artistText.setText((position + 1) + ". " + artist.name);
			return convertView;
		}
		
		private View newTrackCell(int position, View convertView, ViewGroup parent) {
			if (convertView == null || !TAG_TRACK.equals(convertView.getTag())) {
				convertView = LayoutInflater.from(OnlineLibrary.this).inflate(R.layout.list_item_track, null);
				convertView.setTag(TAG_TRACK);
				TrackViewHolder vh = new TrackViewHolder();
				vh.trackText = (TextView) convertView.findViewById(R.id.tv_track);
				vh.artistText = (TextView) convertView.findViewById(R.id.tv_artist);
				convertView.setTag(vh);
			}
			Song song = mSongs.get(position);
			TrackViewHolder vh = (TrackViewHolder) convertView.getTag();
			vh.trackText.setText((position + 1) + ". " + song.name);
			vh.artistText.setText(song.artist);
			return convertView;
		}
		
		private View newSearchedTrackCell(int position, View convertView, ViewGroup parent) {
			if (convertView == null || !TAG_SEARCHED_TRACK.equals(convertView.getTag())) {
				convertView = LayoutInflater.from(OnlineLibrary.this).inflate(R.layout.list_item_searched_track, null);
				convertView.setTag(TAG_SEARCHED_TRACK);
				SearchedTrackViewHolder vh = new SearchedTrackViewHolder();
				vh.trackText = (TextView) convertView.findViewById(R.id.tv_track);
				vh.artistText = (TextView) convertView.findViewById(R.id.tv_artist);
				vh.sizeText = (TextView) convertView.findViewById(R.id.tv_size);
				convertView.setTag(vh);
			}
			Song song = mSongs.get(position);
			SearchedTrackViewHolder vh = (SearchedTrackViewHolder) convertView.getTag();
			vh.trackText.setText((position + 1) + ". " + song.name);
			// A missing artist or size hides its view instead of leaving an empty line, and
			// visibility is set back for rows that have the value.
			if (TextUtils.isEmpty(song.artist)) {
				vh.artistText.setVisibility(View.GONE);
			} else {
				vh.artistText.setVisibility(View.VISIBLE);
				vh.artistText.setText(song.artist);
			}
			if (TextUtils.isEmpty(song.sizeString)) {
				vh.sizeText.setVisibility(View.GONE);
			} else {
				vh.sizeText.setVisibility(View.VISIBLE);
				vh.sizeText.setText(song.sizeString);
			}
			return convertView;
		}
		
		private View newMenuItemCell(int position, View convertView, ViewGroup parent, String text, int iconId) {
			if (convertView == null || !TAG_MENU.equals(convertView.getTag())) {
				convertView = LayoutInflater.from(OnlineLibrary.this).inflate(R.layout.list_item_menu, null);
				convertView.setTag(TAG_MENU);
			}
			TextView tv = ((TextView)convertView);
			tv.setText(text);
			// An iconId of 0 clears the left drawable, so no icon carries over from an earlier use
			// of the view.
			tv.setCompoundDrawablesWithIntrinsicBounds(iconId == 0 ? null : getResources().getDrawable(iconId), null, null, null);
			return convertView;
		}
		
	}

	/**
	 * Holds the text views of a track row; toString returns the matching tag constant.
	 */
	private static class TrackViewHolder {
		TextView trackText;
		TextView artistText;
		@Override
		public String toString() {
			return TAG_TRACK;
		}
		
	}
	
	/**
	 * Holds the text views of an artist row; only artistText is filled by newArtistCell.
	 */
	private static final class ArtistViewHolder {
		TextView artistText;
		TextView tracksText;
		@Override
		public String toString() {
			return TAG_ARTIST;
		}
	}
	
	/**
	 * Adds the size line shown only for search results.
	 */
	private static final class SearchedTrackViewHolder extends TrackViewHolder {
		TextView sizeText;
		@Override
		public String toString() {
			return TAG_SEARCHED_TRACK;
		}
	}

	@Override
	public void clientDidFailWithError(MGError error) {
		// Only a failure of the current request ends the loading state and shows a toast; errors
		// for replaced requests are ignored. The UI work is posted with runOnUiThread.
		if(mOpId.equals(error.opId)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showList();
                    Toast.makeText(OnlineLibrary.this, R.string.toast_server_error, Toast.LENGTH_SHORT).show();     
                }
            });
        }
	}

	@Override
	public void clientDidGetWordSuggestion(String opId, List<String> words) {
		// A suggestion for older text is ignored, because every keystroke issues a new op id. The
		// words replace mWords on the UI thread, where a keystroke since then has a newer id.
		if(mOpId.equals(opId)) {
            runOnUiThread(new Runnable() {
                public void run() {
                	if (mOpId.equals(opId)) {
                		mWords = words;
                		reloadList();
                	}
                }
            });
		}
	}

	@Override
	public void clientDidGetNewTop100(String opId, byte[] data) {
		// Each of these callbacks checks the op id and then hands off to a parse helper, which
		// checks it again.
		if(mOpId.equals(opId)) {
			parseSongDataAndSwitchMode(opId, data, LIST_TOP_100_NEW_SONG);
		}
	}

	@Override
	public void clientDidGetTop200Artist(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			parseArtistDataAndSwitchMode(opId, data, LIST_TOP_200_ARTIST);
		}
	}

	@Override
	public void clientDidGetJapanKoreanArtist(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			parseArtistDataAndSwitchMode(opId, data, LIST_JAPAN_KOREAN_ARTIST);
		}
	}

	@Override
	public void clientDidGetEuropeUSArtist(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			parseArtistDataAndSwitchMode(opId, data, LIST_EUROPE_US_ARTIST);
		}
	}

	@Override
	public void clientDidGetArtistOfIndex(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			parseArtistDataAndSwitchMode(opId, data, LIST_ARTIST_INDEX);
		}
	}

	private void parseArtistDataAndSwitchMode(String opId, byte[] data, int destMode) {
		// Parses JSON of the form {"al":[{"n":name,"u":url},...]} into mArtists on the calling
		// thread, then posts the mode switch to the UI thread. An empty array keeps the current
		// mode and list and shows a no-result toast, and a parse error is only logged. In every
		// case showList is posted, so the loading panel goes away.
		if (mOpId.equals(opId)) {
			try {
				final String json = Utilities.getUTF8String(data);
				JSONObject jsObj = new JSONObject(json);
				JSONArray al = jsObj.getJSONArray("al");
				int length = al.length();				
				if (length > 0) {
					mArtists.clear();
					for(int i = 0; i < length; i++) {
						JSONObject artistObj = al.optJSONObject(i);								
						Artist artist = new Artist();
						// optString gives an empty string for a missing key, so an entry without a
						// name still becomes a row.
						artist.name = artistObj.optString("n");
						artist.url = artistObj.optString("u");
						mArtists.add(artist);
					}
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							mListMode = destMode;
							reloadList();
		                    updateTitle();                        
						}
					});					
				} else {
					runOnUiThread(new Runnable() {
						public void run() { 
							Toast.makeText(OnlineLibrary.this, R.string.toast_no_result, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				Log.w("MusicGo", "failed to parse json: " + e);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showList();					
				}
			});
		}
	}
	
	private void parseSongDataAndSwitchMode(String opId, byte[] data, int destMode) {
		// Same flow for songs under the key "sl". An entry for which Song.fromJson returns null is
		// dropped, so the list can be shorter than the array.
		if (mOpId.equals(opId)) {
			try {
				final String json = Utilities.getUTF8String(data);
				JSONObject jsObj = new JSONObject(json);
				JSONArray sl = jsObj.getJSONArray("sl");
				int length = sl.length();				
				if (length > 0) {
					mSongs.clear();
					for(int i = 0; i < length; i++) {
						JSONObject songObj = sl.getJSONObject(i);								
						Song song = Song.fromJson(songObj);
						if (song != null) {
							mSongs.add(song);
						}
					}
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							mListMode = destMode;
							reloadList();
		                    updateTitle();                        
						}
					});					
				} else {
					runOnUiThread(new Runnable() {
						public void run() { 
							Toast.makeText(OnlineLibrary.this, R.string.toast_no_result, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				Log.w("MusicGo", "failed to parse json: " + e);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showList();					
				}
			});
		}
	}
	
	private void updateTitle() {
		// Builds the title for the current mode and broadcasts it with the action
		// "cn.velrovo.musicgo.SET_TITLE" and the tag "online"; showing it is left to whatever
		// receives the broadcast. The top menu and suggestion modes send an empty title.
		String title = "";
		switch (mListMode) {
		case LIST_TOP_100_NEW_SONG:
			title = mTopItems[0];
			break;
			
		case LIST_TOP_500_SONG:
			title = mTopItems[1];
			break;
			
		case LIST_SONG_INDICES:
			title = mTopItems[2];
			break;
			
		case LIST_SONG_CATEGORIES:
			title = mTopItems[3];			
			break;
			
		case LIST_TOP_200_ARTIST:
			title = mTopItems[4];
			break;
			
		case LIST_JAPAN_KOREAN_ARTIST:
			title = mTopItems[5];
			break;
			
		case LIST_EUROPE_US_ARTIST:
			title = mTopItems[6];
			break;
			
		case LIST_ARTIST_INDICES:
			title = mTopItems[7];
			break;
			
		case LIST_ARTIST_INDEX:
			// Index 0 is shown with the R.string.number text, matching the "0" sent by
			// doIndexClicked.
			if (mSelectedIndex == 0) {
				title = String.format(getString(R.string.title_artist_index_x), 
						getString(R.string.number));
			} else {
				title = String.format(getString(R.string.title_artist_index_x), 
						mIndices[mSelectedIndex]);
			}
			break;
			
		case LIST_SONG_SUB_CATEGORIES:
			title = mTopCategories.get(mSelectedTopCategoryIndex);
			break;
			
		case LIST_SONG_OF_CATEGORY:
			title = mSubCategories.get(mSelectedSubCategoryIndex);
			break;
			
		case LIST_SONG_INDEX:
			if (mSelectedIndex == 0) {
				title = String.format(getString(R.string.title_music_index_x), 
						getString(R.string.number));
			} else {
				title = String.format(getString(R.string.title_music_index_x), 
						mIndices[mSelectedIndex]);
			}
			break;
			
		case LIST_SONG_OF_ARTIST:
			title = mArtist.name;
			break;
			
		case LIST_SEARCHED:
			title = getString(R.string.title_search_result);
			break;
			
		default:
			break;
		}
		Intent intent = new Intent("cn.velrovo.musicgo.SET_TITLE");
		intent.putExtra("title", title);
		intent.putExtra("tag", "online");
		sendBroadcast(intent);
	}

	@Override
	public void clientDidGetSongCategories(String opId, byte[] data) {
		parseTopCategoriesDataAndSwitchMode(opId, data, LIST_SONG_CATEGORIES);
	}

	private void parseTopCategoriesDataAndSwitchMode(String opId, byte[] data, int destMode) {
		// Fills mTopCategories from the "sl" string array. Unlike the song and artist parsers, an
		// empty array still switches to the category mode; any exception leaves the mode as it
		// was. showList is posted either way.
		if(mOpId.equals(opId)) {
			try {					
				String json = Utilities.getUTF8String(data);
				JSONArray categories = new JSONObject(json).optJSONArray("sl");
				int size = categories.length();
				mTopCategories.clear();
				for (int i = 0; i < size; i++) {						
					mTopCategories.add(categories.getString(i));					
				}			
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						mListMode = destMode;
                        reloadList();
                        updateTitle();                        
					}
				});					
			} catch (Exception e) {					
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showList();					
				}
			});
		}
	}
	
	private void parseSubCategoriesDataAndSwitchMode(String opId, byte[] data, int destMode) {
		// Same flow as the top categories, filling mSubCategories and switching to the
		// sub-category mode.
		if(mOpId.equals(opId)) {
			try {					
				String json = Utilities.getUTF8String(data);
				JSONArray categories = new JSONObject(json).optJSONArray("sl");
				int size = categories.length();
				mSubCategories.clear();
				for (int i = 0; i < size; i++) {						
					mSubCategories.add(categories.getString(i));					
				}			
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						mListMode = destMode;
                        reloadList();
                        updateTitle();                        
					}
				});					
			} catch (Exception e) {					
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showList();					
				}
			});
		}		
	}

	@Override
	public void clientDidGetSongOfCategory(String opId, byte[] data) {
		parseSongDataAndSwitchMode(opId, data, LIST_SONG_OF_CATEGORY);
	}

	@Override
	public void clientDidGetSongSubCategories(String opId, byte[] data) {
		parseSubCategoriesDataAndSwitchMode(opId, data, LIST_SONG_SUB_CATEGORIES);
	}

	@Override
	public void clientDidGetSongOfArtist(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			// Saves the current mode before the switch so doBack can return to the artist list
			// this came from; only a current reply does this.
			mPreviousListMode = mListMode;
			parseSongDataAndSwitchMode(opId, data, LIST_SONG_OF_ARTIST);
		}
	}

	@Override
	public void clientDidSearchMp3(String opId, byte[] data) {
		// The search reply is parsed by MP3ListProcessor rather than as JSON. Results replace
		// mSongs and show LIST_SEARCHED; no results return to the top menu with a failure toast.
		if(mOpId.equals(opId)) {			
			MP3ListProcessor mp3ListProcessor = new MP3ListProcessor();
			mp3ListProcessor.process(data);
			List<Song> resultList = mp3ListProcessor.getSongs();
			if (!resultList.isEmpty()) {
				mSongs.clear();
				mSongs.addAll(resultList);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                	mListMode = LIST_SEARCHED;
	                	reloadList();
	                    updateTitle();
	                    showList();
	                }
	            });
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListMode = LIST_TOP_ITEM;
                        updateTitle();
                        reloadList();
                        showList();
	                    Toast.makeText(OnlineLibrary.this, R.string.toast_failed_to_search_mp3, Toast.LENGTH_SHORT).show();     
					}
				});				
			}	
		}
	}

	@Override
	public void clientDidGetSongOfIndex(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			parseSongDataAndSwitchMode(opId, data, LIST_SONG_INDEX);
		}		
	}
	
	@Override
	public void clientDidGetTop500(String opId, byte[] data) {
		if(mOpId.equals(opId)) {
			parseSongDataAndSwitchMode(opId, data, LIST_TOP_500_SONG);
		}		
	}
	
	@Override
	public void clientDidGetSongUrl(String opId, String url) {
		
	}

	@Override
	public void clientDidGetSongUrlAndLyricsId(String opId, byte[] data) {

	}
	
	
}
