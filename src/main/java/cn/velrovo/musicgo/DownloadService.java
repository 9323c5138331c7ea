/*
 * Runs a background download queue for MP3 songs: callers add entries through the bound binder or
 * direct calls, and each entry is resolved to a stream URL, written to a temporary file, tagged
 * with ID3v2.3 album, artist and title frames, moved into the download folder and followed by an
 * optional lyrics fetch. startDownload acts as a state machine under the lock of mQueue, and each
 * worker thread calls it again on finish, so entries run one at a time. Abort, skip and
 * save-and-exit requests only set mControl; the chunk loop in processGetResponse and the idle
 * branch of startDownload act on it. Save-and-exit serializes the remaining queue to a file that
 * the next addDownload restores.
 */
package cn.velrovo.musicgo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import cn.velrovo.musicgo.util.MusicUtils;
import cn.velrovo.musicgo.util.NetworkWatcher;
import cn.velrovo.musicgo.util.PrefUtil;
import cn.velrovo.musicgo.util.Utilities;

import com.wiyun.game.WiGame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.farng.mp3.MP3File;
import org.farng.mp3.TagNotFoundException;
import org.farng.mp3.id3.ID3v2_3;

/**
 * Started service that also serves as the bound IDownloadService; a single download thread at a
 * time consumes the head of mQueue.
 */
public class DownloadService extends Service {
	/**
	 * Connect and socket timeout in milliseconds on Wi-Fi; other networks use 90000.
	 */
	private static final int TIMEOUT = 30 * 1000;
	
	/**
	 * Pending user requests stored in mControl, with 0 meaning none; only SKIP_CURRENT is cleared
	 * once handled, the other two persist until startDownload finishes the queue.
	 */
	private static final int CONTROL_SKIP_CURRENT = 1;
	private static final int CONTROL_ABORT_ALL = 2;
	private static final int CONTROL_SAVE_AND_EXIT = 3;
	
	/**
	 * Name of the serialized queue inside the Downloading folder; clearTmpFiles spares it so a
	 * saved queue outlives temp cleanup.
	 */
	private static final String PERSISTENT_FILE = "musicgo.queue.v3";
	
	static final String ACTION_FILE_DOWNLOADED = "cn.velrovo.musicgo.FILE_DOWNLOADED";
	
	static final String ACTION_FILE_FAILED_DOWNLOAD = "cn.velrovo.musicgo.FILE_FAILED_DOWNLOAD";
	
	static final String ACTION_DOWNLOAD_QUEUE_COMPLETE = "cn.velrovo.musicgo.DOWNLOAD_QUEUE_COMPLETE";
	
	static final String ACTION_FILE_START_DOWNLOADING = "cn.velrovo.musicgo.FILE_START_DOWNLOADING";
	
	static final String EXTRA_OUT_TRACK_TITLE = "track_title";
	
	/**
	 * Outcome codes stored in DownloadEntry.result and shown through the results list.
	 */
	static final int E_OK = 0;
	
	static final int E_FAILED = 1;
	
	static final int E_ABORTED = 2;
	
	static final int E_SAVED = 3;
	
	/**
	 * Set while the service is alive; startService uses it to skip redundant start requests.
	 */
	private static DownloadService sService;
	
	/**
	 * Head entry is the one in progress while mDownloading is true; it is polled only after its
	 * worker finishes.
	 */
	private Queue<DownloadEntry> mQueue;
	
	/**
	 * Finished entries with their result codes, handed to DownloadResults when the queue completes
	 * and then replaced by a new list.
	 */
	private ArrayList<DownloadEntry> mResults;
	
	/**
	 * Expected byte count from the Content-Length header of the current song; 0 makes progress
	 * read as 0%.
	 */
	private int mMP3Size;
	
	private int mDownloadedBytes;
	
	private boolean mDownloading;
	
	/**
	 * Per-session counters shown in the completion notification and all reset to 0 once the queue
	 * completes.
	 */
	private int mTotal;
	private int mAborted;
	private int mSaved;
	private int mSuccess;
	private int mFailed;
	
	private int mControl;
	
	/**
	 * Set in onDestroy so a running download loop stops at its next chunk.
	 */
	private boolean mDestroyed;
	
	private MediaScannerConnection mMediaScannerConnection;

	/**
	 * One queued song; serializable so the rest of a queue can be saved to disk and later
	 * restored, with a fixed serialVersionUID so stored files keep matching this class.
	 */
	static final class DownloadEntry implements Serializable {
		private static final long serialVersionUID = -3043868490055653006L;

		String name;
		
		String filename;
		
		String url;
		
		String album;
		
		int lyricsId;
		
		String artist;
		
		int result;

		/**
		 * Passed to SongUrlResolver together with name and artist to find the download URL.
		 */
		String zhangmenUrl;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Connects the media scanner early so finished files can be scanned; scanning is skipped while
	 * it is not yet connected.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		sService = this;
		
		mMediaScannerConnection = new MediaScannerConnection(this, null);
		mMediaScannerConnection.connect();
		
		mQueue = new LinkedList<DownloadEntry>();
		mResults = new ArrayList<DownloadEntry>();
	}

	/**
	 * Raising mDestroyed makes processGetResponse return false at its next chunk, so the worker
	 * cleans up and ends the entry as failed.
	 */
	@Override
	public void onDestroy() {
		/*
		 * may not be called if the process is killed
		 */
		
		mDestroyed = true;
		sService = null;
		
		clearTmpFiles();
		
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.layout.notification_downloading);
		
		mMediaScannerConnection.disconnect();
		mMediaScannerConnection = null;
		
		super.onDestroy();
	}
	
	/**
	 * Removes the saved queue file; called once it has been restored, or when the queue ends
	 * without a save request.
	 */
	private void deleteQueueFile() {
		final File dst = new File(Environment.getExternalStorageDirectory(), "VelroVo/MusicGo/Downloading/" + PERSISTENT_FILE);
		dst.delete();
	}
	
	/**
	 * Deletes every entry in the Downloading folder except the queue file, which removes partial
	 * or stale temp songs.
	 */
	private void clearTmpFiles() {
		File dir = new File(Environment.getExternalStorageDirectory(), "VelroVo/MusicGo/Downloading/");
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!PERSISTENT_FILE.equals(f.getName())) {
					Utilities.deleteFileRecursively(f);
				}
			}
		}
	}
	
	/**
	 * Restores a queue saved by saveQueue, replacing mQueue with the read list, clearing mResults
	 * and adding the restored count to mTotal.
	 */
	@SuppressWarnings("unchecked")
	private void loadQueueFile() {
		synchronized (mQueue) {
			if (Utilities.hasExternalStorage()) {
				final File f = new File(Environment.getExternalStorageDirectory(), "VelroVo/MusicGo/Downloading/" + PERSISTENT_FILE);
				if (f.exists()) {
					InputStream is = null;
					try {
						is = new FileInputStream(f);
						
						// Only LinkedList and DownloadEntry class descriptors are resolved; any
						// other class name throws, the catch swallows it, and the queue stays as
						// it was.
						final ObjectInputStream ois = new ObjectInputStream(is) {
							@Override
							protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								final String className = desc.getName();
								if (!LinkedList.class.getName().equals(className) && !DownloadEntry.class.getName().equals(className)) {
									throw new InvalidClassException(className, "unexpected class in queue file");
								}
								return super.resolveClass(desc);
							}
						};
						final Object obj = ois.readObject();
						if (obj != null) {
							mQueue = (Queue<DownloadEntry>) obj;
							mResults.clear();
							
							mTotal += mQueue.size();
						}
					} catch (Exception e) {
						;
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								;
							}
						}
					}
				}
				// The file is deleted after any read attempt, successful or not, so a saved queue
				// is restored at most once.
				deleteQueueFile();
			}
		}
	}

	/**
	 * Starting is skipped when an instance already exists, since onCreate records it in sService.
	 */
	public static void startService(final Context context) {
		if (sService == null) {
			context.startService(new Intent(context, DownloadService.class));
		}
	}
	
	public String getCurrentName() {
		// While downloading, the peeked head is the entry in progress; a null name is reported as
		// an empty string.
		return !mDownloading ? "" : (mQueue.peek().name == null ? "" : mQueue.peek().name);
	}
	
	public int getCurrentProgress() {
		// The product is computed in long so large files do not overflow int, e.g. 512000 of
		// 2048000 bytes gives 51200000 / 2048000 = 25.
		return mMP3Size == 0 ? 0 : (int) (mDownloadedBytes * 100L / mMP3Size);
	}
	
	public int getWaitingDownloadCount() {
		// The head counts as waiting only when no download is running, e.g. 3 queued with one in
		// progress gives 2.
		return mQueue.size() - (mDownloading ? 1 : 0);
	}
	
	/**
	 * Reads a whole response body into memory, for small bodies such as lyrics; any exception
	 * yields null.
	 */
	private byte[] getBodyAsBytes(final HttpEntity entity) {
		byte[] body = null;
		
        try {
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	final byte[] tmp = new byte[2048];
        	
        	int n = 0;
        	final InputStream content = entity.getContent();
        	// The first pass writes 0 bytes, then each read is written on the next pass until read
        	// returns -1.
        	while (n != -1) {
        		baos.write(tmp, 0, n);
        		n = content.read(tmp);
        	}
        	
        	body = baos.toByteArray();
        } catch (Exception e) {
        	;
        }
        
        return body;
	}
	
	/**
	 * Decides the next step under the queue lock: honour an abort or save request, finish an empty
	 * queue, or start the head entry on a new thread; it does nothing while a download is running,
	 * since that worker calls it again when done.
	 */
	private void startDownload() {
		DownloadEntry entry = null;
		
		synchronized (mQueue) {
			if (!mDownloading) {
				boolean completed = false;
				
				// Requests are honoured here only between entries; during a transfer
				// processGetResponse has already stopped the current entry.
				if (mControl == CONTROL_ABORT_ALL) {
					//abort all
					
					for (final DownloadEntry e : mQueue) {
						// Remaining entries go to the results as aborted, and the saved queue file
						// is removed because nothing is left to resume.
						e.result = DownloadService.E_ABORTED;
						mResults.add(e);
					}
					mAborted += mQueue.size();
					mQueue.clear();
					
					completed = true;
					
					deleteQueueFile();
				} else if (mControl == CONTROL_SAVE_AND_EXIT) {
					//save and exit
					
					saveQueue(); //must be called in thread safe block
					
					// saveQueue has already marked these entries saved and added them to mResults,
					// so only the count and the clear remain.
					mSaved += mQueue.size();
					mQueue.clear();
					
					completed = true;
				} else if (mQueue.isEmpty()) {
					completed = true;
					
					deleteQueueFile();
				} else {
					//okay go on :)
					
					entry = mQueue.peek();
					// The peek cannot yield null after the isEmpty check, so a started download
					// always sets mDownloading.
					if (entry != null) {
						mDownloading = true;
					}
				}
				
				// On completion a summary notification opens DownloadResults; it is posted only
				// when mTotal counted at least one entry this session.
				if (completed) {
					mDownloadedBytes = 0;
					
					notifyChange(ACTION_DOWNLOAD_QUEUE_COMPLETE);
					if (mTotal > 0) {
						// post notification for queue complete
						String msg = "";
						if (mControl == CONTROL_SAVE_AND_EXIT) {
							msg = String.format(getString(R.string.t_total_x_success_y_failed_z_saved), mTotal, mSuccess, mFailed, mSaved);
						} else {
							msg = String.format(getString(R.string.t_total_x_success_y_failed_z_aborted), mTotal, mSuccess, mFailed, mAborted);
						}
						final Notification notification = new Notification();
						notification.icon = R.drawable.icon;
						notification.tickerText = getString(R.string.download_queue_complete);
						final Intent intent = new Intent(this, DownloadResults.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						// The results list travels inside the intent, so a fresh list replaces
						// mResults below rather than clearing it.
						intent.putExtra("results", mResults);
						intent.putExtra("title", msg);
						
						notification.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_download_queue_complete);
						contentView.setTextViewText(R.id.tv_title, getString(R.string.download_queue_complete));
						contentView.setTextViewText(R.id.tv_subtitle, msg);
						notification.contentView = contentView;
						final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						nm.notify(R.layout.notification_download_queue_complete, notification);
						
						mResults = new ArrayList<DownloadEntry>();
						
						// The successful count is added to an encrypted lifetime total in
						// preferences, which drives WiGame achievements at 50, 200 and 1000
						// downloads and is submitted as a score.
						if (mSuccess > 0) {
							int totalDownload = mSuccess + PrefUtil.getEncrytedIntPref(this, "pref.total.download", 0);
							
							PrefUtil.setEncryptedIntPref(this, "pref.total.download", totalDownload);
							
							/*
							 * Unlock these achievements 
							 */
							
							if (totalDownload >= 50) {
								WiGame.unlockAchievement("ee9c5426d40dd186");
							}
							if (totalDownload >= 200) {
								WiGame.unlockAchievement("0e56a1445967d4d3");
							}
							if (totalDownload >= 1000) {
								WiGame.unlockAchievement("9685823a4a0f2727");
							}
							
							WiGame.submitScore("acc139031774946d", totalDownload, null, true);
							
							// A separate achievement depends on the number of songs found locally
							// by MusicUtils, not on downloads.
							final int localTotal = MusicUtils.getMusicCount(this);
							if (localTotal >= 1000) {
								WiGame.unlockAchievement("8860e512e21bc251");
							}
						}
					}
					
					// reset fields
					mControl = 0;
					// Counters and mControl reset only here, so a new session starts at zero and
					// requests don't leak into it.
					mSaved = mSuccess = mFailed = mAborted = mTotal = 0;
				} else {
					// cancel queue complete notification
					final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// A queue that continues hides any earlier completion summary.
					nm.cancel(R.layout.notification_download_queue_complete);
				}
			}
		}
		
		if (entry != null) {
			final DownloadEntry tmp = entry;
			// Each entry gets its own thread; it ends by calling startDownload, which starts the
			// next entry's thread.
			new Thread() {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					
					mDownloadedBytes = 0;
					// Failure is the default, so any path that does not reach the rename,
					// including exceptions, ends the entry as failed unless a request set it to
					// aborted or saved.
					tmp.result = DownloadService.E_FAILED;
					postProgressNotify(0, tmp.name);
					notifyChange(ACTION_FILE_START_DOWNLOADING);
					
					// The resolver runs on its own thread and is joined at once, so URL lookup
					// blocks only this worker.
					final SongUrlResolver resolver = new SongUrlResolver(tmp.name, tmp.artist, tmp.zhangmenUrl);
					resolver.start();
					try {
						resolver.join();
					} catch (InterruptedException e1) {
						;
					}
					
					final String url = resolver.getUrl();
					
					String zmUrl = null;
					// zmUrl starts as null, so a lyrics URL is built whenever lyricsId is
					// positive.
					if (TextUtils.isEmpty(zmUrl) && tmp.lyricsId > 0) {
						/*
						 * Format of lyrics download url: http://box.zhangmen.baidu.com/bdlrc/<song_id(0:-2)>/<song_id>.lrc,
						 * e.g. 2006/2006330.lrc; an id under 100 has an empty first part
						 */
						
						final String id = String.valueOf(tmp.lyricsId);
						final int len = id.length();
						
						StringBuilder sb = new StringBuilder();
						sb.append("http://box.zhangmen.baidu.com/bdlrc/");
						// Math.max keeps the end index non-negative for one-digit ids, e.g. id 7
						// has length 1 and max(0, -1) gives 0.
						sb.append(id.substring(0, Math.max(0, len - 2)));
						sb.append('/');
						sb.append(id);
						sb.append(".lrc");
						zmUrl = sb.toString();
					}
					
					// Final location in the user's download folder; the transfer first goes to a
					// temp file of the same name in the Downloading folder.
					File dst = new File(PrefUtil.getDownloadFolder(DownloadService.this), tmp.filename);
					
					RandomAccessFile raf = null;
					// A fresh client per entry; its connection manager is shut down in the finally
					// block.
					DefaultHttpClient hclient = createHttpClient();
					
					try {
						// an unresolved song ends as failed and the queue goes on
						if (TextUtils.isEmpty(url)) {
							throw new RuntimeException("failed to resolve music download url");
						}
						final HttpGet getMethod = new HttpGet(Utilities.escapeUrl(url));
						final HttpResponse res = hclient.execute(getMethod);
						
						final int statusCode = res.getStatusLine().getStatusCode();
						
						File f = null;
						
						// Only status codes below 300 proceed; anything else leaves the result as
						// failed.
						if (statusCode < 300) {
							f = new File(Environment.getExternalStorageDirectory(), "VelroVo/MusicGo/Downloading/" + tmp.filename);
							// A response without Content-Length is not downloaded at all, so
							// mMP3Size always comes from the header of the current response.
							final Header header = res.getFirstHeader("Content-Length");
							if (header != null) {
								mMP3Size = Utilities.getInt(header.getValue());
								
								// A false return means destroy, a user request, a stream error or
								// a file-system failure; the entry result then holds failed,
								// aborted or saved.
								final boolean ok = processGetResponse(res, f, tmp);
								
								if (ok) {
									ID3v2_3 id3;
									MP3File mp3;
									
									raf = new RandomAccessFile(f, "rw");
									
									// without an existing tag, a new one is saved through MP3File
									mp3 = null;
									// An existing ID3v2.3 tag is updated in place through the
									// RandomAccessFile; if none is found, a new tag is saved
									// through MP3File instead.
									try {
										id3 = new ID3v2_3(raf);
									} catch (TagNotFoundException ex) {
										id3 = new ID3v2_3();
										mp3 = new MP3File(f);
									}

									// TALB, TPE1 and TIT2 are the ID3v2 album, lead artist and
									// title frames; empty values leave any existing frame
									// untouched.
									if (!TextUtils.isEmpty(tmp.album))
										id3.setFrame(MusicUtils.createTextFrame("TALB", tmp.album));
									if (!TextUtils.isEmpty(tmp.artist))
										id3.setFrame(MusicUtils.createTextFrame("TPE1", tmp.artist));
									if (!TextUtils.isEmpty(tmp.name))
										id3.setFrame(MusicUtils.createTextFrame("TIT2", tmp.name));
									
									if (mp3 != null) {
										mp3.setID3v2Tag(id3);
										mp3.save();
									} else {
										id3.write(raf);
									}
									// The handle is closed and nulled before the rename so the
									// finally block does not close it twice.
									raf.close();
									raf = null;
									
									if (!dst.getParentFile().exists())
										dst.getParentFile().mkdirs();
									
									// Success is recorded only if the tagged temp file moves into
									// the download folder; a failed rename leaves it to
									// clearTmpFiles.
									if (f.renameTo(dst)) {
										tmp.result = DownloadService.E_OK;
										
										notifyChange(ACTION_FILE_DOWNLOADED);
										
										if (!TextUtils.isEmpty(zmUrl)) {
											// Lyrics reuse the same request object and client, and
											// are fetched only after the song itself succeeded.
											getMethod.setURI(URI.create(zmUrl));
											final HttpResponse response = hclient.execute(getMethod);
											if (response.getStatusLine().getStatusCode() < 300) {
												final byte[] data = getBodyAsBytes(response.getEntity());
												if (data != null) {
													final File saveTo = new File(PrefUtil.getLyricsFolder(DownloadService.this), getEntryLyricsFileName(tmp));
													
													// Lyrics already in UTF-8 are saved as they are; any
													// other detected encoding is decoded and written
													// back as UTF-8.
													final String encoding = Utilities.detectEncoding(data);
													if ("utf-8".equalsIgnoreCase(encoding)) {
														Utilities.saveFile(data, saveTo, true);
													} else {
														Utilities.saveFile(Utilities.getUTF8Bytes(Utilities.getString(data, encoding)), saveTo, true);
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Log.w("MusicGo", "failed to download mp3 " + tmp.name);
					} finally {
						// Runs on every outcome: the connection is released, leftover temp files
						// are deleted and a file found at the destination is offered to the media
						// scanner.
						hclient.getConnectionManager().shutdown();
						if (raf != null) {
							try {
								raf.close();
							} catch (IOException e) {
								;
							}
						}
						clearTmpFiles();
						
						if (dst.exists() && mMediaScannerConnection.isConnected()) {
							mMediaScannerConnection.scanFile(dst.getAbsolutePath(), null);
						}
					}
					
					// A saved entry stays at the head so the save branch of startDownload writes
					// it with the rest of the queue; other results are polled into mResults here.
					synchronized (mQueue) {
						if (tmp.result != DownloadService.E_SAVED)
							mResults.add(mQueue.poll());
						
						mDownloading = false;
					}
					
					final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(R.layout.notification_downloading);
					
					// Counters change outside the lock, after the entry has left the queue and
					// mDownloading is false.
					if (tmp.result != DownloadService.E_OK) {
						if (tmp.result == DownloadService.E_FAILED) {
							mFailed++;
						} else if (tmp.result == DownloadService.E_ABORTED) {
							mAborted++;
						}
						
						// Failed and aborted entries announce their title in a broadcast; saved
						// ones do not, since they are kept for later.
						if (tmp.result != DownloadService.E_SAVED) {
							final Intent intent = new Intent(DownloadService.ACTION_FILE_FAILED_DOWNLOAD);
							intent.putExtra(EXTRA_OUT_TRACK_TITLE, tmp.name);
							sendBroadcast(intent);
						}
					} else {
						mSuccess++;
					}
					
					// Continues the chain: starts the next entry, or handles a pending request or
					// an empty queue.
					startDownload();
				}
			}.start();
		}
	}
	
	private String getEntryLyricsFileName(final DownloadEntry entry) {
		final StringBuilder sb = new StringBuilder();
		// Produces "artist - name.lrc", or just "name.lrc" when the artist is empty.
		if (!TextUtils.isEmpty(entry.artist)) {
			sb.append(entry.artist).append(" - ");
		}
		sb.append(entry.name).append(".lrc");
		return sb.toString();
	}
	
	private void notifyChange(final String action) {
		final Intent i = new Intent(action);
		// Only receivers registered at runtime receive these state broadcasts; the failed-download
		// broadcast is sent without this flag.
		i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(i);
	}
	
	/**
	 * Posts or replaces the ongoing progress notification under the same id that onDestroy and the
	 * worker cancel; mMP3Size is the bar maximum.
	 */
	private void postProgressNotify(final int completedBytes, final String name) {
		final String title = getString(R.string.downloading) + " \"" + name + "\"...";
		
		final Notification notification = new Notification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		notification.icon = R.drawable.status_bar_downloading;
		notification.tickerText = title;
		final Intent intent = new Intent(DownloadService.this, DownloadBoard.class);
		
		notification.contentIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, 0);
		
		final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_downloading);
		contentView.setProgressBar(R.id.pb_progress, DownloadService.this.mMP3Size, completedBytes, false);
		contentView.setTextViewText(R.id.tv_title, title);
		// Percent uses long math as in getCurrentProgress, e.g. 1024 of 4096 bytes shows
		// "1024/4096 (25%)".
		contentView.setTextViewText(R.id.tv_progress, String.format("%d/%d (%d%%)", completedBytes, DownloadService.this.mMP3Size, DownloadService.this.mMP3Size == 0 ? 0 : (int) (completedBytes * 100L / DownloadService.this.mMP3Size)));
		notification.contentView = contentView;
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(R.layout.notification_downloading, notification);
	}
	
	public void abort() {
		synchronized (mQueue) {
			// Abort, skip and save requests are ignored on an empty queue so no stray request
			// lingers for the next session.
			if (!mQueue.isEmpty()) {
				mControl = CONTROL_ABORT_ALL;
			}
		}
	}
	
	protected void skipCurrent() {
		synchronized (mQueue) {
			if (!mQueue.isEmpty()) {
				mControl = CONTROL_SKIP_CURRENT;
			}
		}
	}
	
	/**
	 * A match needs an equal name and an equal artist, where two null artists also count as equal.
	 */
	public boolean isQueued(final String name, final String artist) {
		synchronized (mQueue) {
			for (DownloadEntry entry : mQueue) {
				// entry.name is never null here because addDownload rejects empty names.
				if (entry.name.equals(name) && TextUtils.equals(entry.artist, artist)) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	public void addDownload(final String name, final String artist, final String album, final int lyricsId, final String zhangmenUrl) {
		// Empty names are dropped before anything else happens.
		if (!TextUtils.isEmpty(name)) {
			// A saved queue, if any, is restored before the new entry is appended.
			loadQueueFile();
			
			final DownloadEntry entry = new DownloadEntry();
			entry.name = name;
			entry.zhangmenUrl = zhangmenUrl;
			entry.artist = artist;
			entry.album = album;
			entry.filename = name;
			entry.lyricsId = lyricsId;
			// The file name is the song name with ".mp3" added when missing, e.g. "Song" becomes
			// "Song.mp3".
			if (!entry.filename.endsWith(".mp3")) {
				entry.filename = entry.filename + ".mp3";
			}
			
			synchronized (mQueue) {
				mQueue.add(entry);
			}
			
			mTotal++;
			
			// Starts the entry at once if idle; otherwise the running worker reaches it later.
			startDownload();
		}
	}
	
	public boolean isDownloading() {
		return mDownloading;
	}

	public void saveAndExit() {
		synchronized (mQueue) {
			if (!mQueue.isEmpty()) {
				mControl = CONTROL_SAVE_AND_EXIT;
			}
		}
	}
	
	/**
	 * Serializes the queue in memory first, then writes the bytes; entries are marked saved and
	 * added to results only after the write succeeded.
	 */
	private void saveQueue() {
		/*
		 * Caller must guarantee an atomic operation of queue!
		 */
		
		synchronized (mQueue) {
			try {
				// Same path that loadQueueFile reads and deleteQueueFile removes.
				final File dstFile = new File(Environment.getExternalStorageDirectory(), "VelroVo/MusicGo/Downloading/" + PERSISTENT_FILE);
				
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final ObjectOutputStream oos = new ObjectOutputStream(baos); 
				oos.writeObject(mQueue);
				
				Utilities.saveFile(baos.toByteArray(), dstFile, true);
				
				// add to saved results
				for (DownloadEntry entry : mQueue) {
					entry.result = DownloadService.E_SAVED;
					mResults.add(entry);
				}
			} catch (IOException e) {
				;
			}
		}
	}
	
	/**
	 * Streams the response body into dstFile while counting bytes and posting progress, and checks
	 * before each read whether the service is destroyed or a request is pending.
	 */
	private boolean processGetResponse(final HttpResponse res, final File dstFile, final DownloadEntry entry) throws IOException {
		final byte[] b = new byte[4096];
		int count = 0;
		final HttpEntity entity = res.getEntity();
		final InputStream inStream = entity.getContent();
		
		// Returns false without touching the file system when the entity has no content stream.
		if (inStream == null) {
			return false;
		}
		
		// A leftover file of the same name must be deletable, and its folder must exist or be
		// creatable, or the transfer is refused.
		if (dstFile.exists()) {
			if (!dstFile.delete()) {
				return false;
			}
		}
		
		File parentDir;
		if (!(parentDir = dstFile.getParentFile()).exists()) {
			if (!parentDir.mkdirs()) {
				return false;
			}
		}
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(dstFile);
		
			// The first pass writes 0 bytes, which lets the checks run once before the first read.
			do {
				os.write(b, 0, count);
				
				// Destruction returns without changing the result, so the entry keeps the failed
				// result set by the worker.
				if (mDestroyed) {
					return false;
				}
				
				// Skip clears mControl and aborts only this entry; abort-all and save leave
				// mControl set so startDownload handles the rest of the queue.
				if (mControl > 0) {
					if (mControl == CONTROL_SKIP_CURRENT) {
						mControl = 0;
						entry.result = DownloadService.E_ABORTED;
						return false;
					} else if (mControl == CONTROL_ABORT_ALL) {
						entry.result = DownloadService.E_ABORTED;
						return false;
					} else if (mControl == CONTROL_SAVE_AND_EXIT) {
						entry.result = DownloadService.E_SAVED;
						return false;
					} else {
						return false;
					}
				} else {
					// Progress advances by the bytes written in this pass, and the notification is
					// refreshed once per read.
					mDownloadedBytes += count;
					postProgressNotify(mDownloadedBytes, entry.name);
				}
			} while ((count = inStream.read(b)) != -1);
			
			// Reached only when the stream ends normally.
			return true;
		} catch (Exception e) {
			// Read or write errors also return false, leaving the entry result as it was.
			return false;
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	private DefaultHttpClient createHttpClient() {
		// Wi-Fi state chooses both the timeouts and whether a proxy is applied.
		final boolean isOnWifi = NetworkWatcher.isWifiConnected();
		
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only plain http on port 80 is registered, so the client handles http URLs only.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		// Timeouts are 30 seconds on Wi-Fi and 90 seconds otherwise.
		HttpConnectionParams.setConnectionTimeout(params, isOnWifi ? TIMEOUT : 90000);
		HttpConnectionParams.setSoTimeout(params, isOnWifi ? TIMEOUT : 90000);
		
		// The client gets a thread-safe connection manager, which the worker shuts down after each
		// entry.
		final ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		final DefaultHttpClient httpClient = new DefaultHttpClient(connManager, params);
		// A configured proxy is used only off Wi-Fi, and only when NetworkWatcher returns a host.
		if (!isOnWifi && NetworkWatcher.hasProxy()) {
			final HttpHost proxy = NetworkWatcher.getProxy();
			if (proxy != null) {
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
		return httpClient;
	}
	
	/**
	 * AIDL stub that forwards each remote call to the matching method of this service.
	 */
	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
		
		@Override
		public String getCurrentName() throws RemoteException {
			return DownloadService.this.getCurrentName();
		}
		
		@Override
		public int getCurrentProgress() throws RemoteException {
			return DownloadService.this.getCurrentProgress();
		}
		
		@Override
		public int getWaitingDownloadCount() throws RemoteException {
			return DownloadService.this.getWaitingDownloadCount();
		}

		@Override
		public void abort() throws RemoteException {
			DownloadService.this.abort();
		}

		@Override
		public void addDownload(final String name, final String artist, final String album, final int lyricsId, final String zhangmenUrl) throws RemoteException {
			DownloadService.this.addDownload(name, artist, album, lyricsId, zhangmenUrl);
		}

		@Override
		public boolean isDownloading() throws RemoteException {
			return DownloadService.this.isDownloading();
		}

		@Override
		public boolean isQueued(final String name, final String artist) throws RemoteException {
			// Null arguments become empty strings before the comparison.
			return DownloadService.this.isQueued(name == null ? "" : name, artist == null ? "" : artist);
		}

		@Override
		public void saveAndExit() throws RemoteException {
			DownloadService.this.saveAndExit();
		}

		@Override
		public void skipCurrent() throws RemoteException {
			DownloadService.this.skipCurrent();
		}
	};
}
