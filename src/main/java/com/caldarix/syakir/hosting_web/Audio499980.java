/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService, with a seek bar, time labels, transport buttons and shuffle and repeat buttons.
 * The playlist is either built at once from four string-array resources or, when expandable,
 * loaded or expanded by Audio499980_PlaylistManager, which answers through local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers the receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters. Shuffle and repeat modes persist in
 * shared preferences and go both to this screen's Playlist and to the service's copy. Row context
 * menus set ringtones, share, manage downloads and show track info through dialogs 3 and 2.
 */
package com.caldarix.syakir.hosting_web;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio499980 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
   /**
    * Shared by every instance of this screen; isParentReachable asks it, with the "material" key,
    * whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is not found;
    * refreshPlayerControls and the receivers compare it with the no_track string, and it is saved
    * and restored with the instance state.
    */
   private String statusText;
   /**
    * Taken from the LocalBinder in onServiceConnected and set to null in onDestroy; before the
    * first connection it is null, so each use is either null-checked or sits behind
    * isPlayingThisPlaylist.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set when the cache connection arrives and cleared on disconnect and in onStop; onStart binds
    * the cache service only while this is false.
    */
   private boolean cacheBound;
   /**
    * When this is null, the download and delete menu actions send intents that start
    * AudioCacheService instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created anew on every cache-service connection and cancelled in onStop, so only the latest
    * task is referenced.
    */
   private Audio499980.PlaylistCacheSyncTask syncTask;
   private View trackInfoView;
   /**
    * The six trackInfo fields and this scroll offset feed dialog 2: they are filled before
    * showDialog(2), read in onPrepareDialog, and saved in onSaveInstanceState so the dialog
    * content survives recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads
    * it to choose the fetch, and a non-null saved value makes onCreate treat track info as being
    * restored.
    */
   AudioItem pendingItem;
   /**
    * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
    * each completion path sets it back to null.
    */
   TrackInfoTask infoTask;
   /**
    * Compared against by differsFromLastBadStream; restored in onCreate and saved in
    * onSaveInstanceState under the LastBad7Html key. Being volatile, a write on one thread is seen
    * by reads on any other.
    */
   volatile String lastBadStreamUri;
   /**
    * True when the playlist comes through Audio499980_PlaylistManager rather than straight from
    * resources; onStop then saves it and onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for expandable
    * playlists and kept across recreation.
    */
   private boolean needsRefresh;
   boolean showingTrackInfo;
   /**
    * This screen's own playlist; after onServiceConnected adopts the service's copy, both names
    * point at one object, so index and shuffle changes made here act on what the service plays.
    */
   private Playlist playlist;
   private AudioCacheControl cacheBinding;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Stays -1 until onCreate resolves it through AppUtils; used to build the "listening to"
    * fallback text with the app's name when a share has nothing else to say.
    */
   int appResourceId = -1;
   /**
    * With pendingRequestIndex, carries a ringtone request (1 ringtone, 2 notification, 3 alarm)
    * and its track index across the rationale dialog, the write-settings screen and the permission
    * result; -1 in both means none, and each outcome resets them.
    */
   private int pendingRequestType = -1;
   private int pendingRequestIndex = -1;
   private DownloadMode downloadMode;
   /**
    * Created once on first use and then reused, its text replaced on every showToast call.
    */
   private Toast toast;
   /**
    * Both colours start at the same constructor value; applyToolbarTheme replaces them, primary
    * tinting active controls and secondary tinting the shuffle and repeat buttons when off.
    */
   private int primaryColor;
   private int secondaryColor;
   /**
    * True between onServiceConnected and onStop's unbind; onServiceDisconnected clears it too.
    */
   private boolean serviceBound;
   /**
    * Set when a bind is issued, in onStart or playTrack, and cleared in onStop, so a start while a
    * bind is pending does not bind again.
    */
   private boolean serviceBindRequested;
   /**
    * These switches are all true from the constructor; the first four decide which context-menu
    * entries onTrackContextMenu adds and which onContextItemSelected acts on, and showShareAction
    * decides whether the toolbar share item is shown.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean showShareAction;
   private boolean blinkVisible;
   /**
    * Created in the constructor, so it posts to the thread that built the activity; the dialog
    * callbacks post to it so showDialog and removeDialog run there.
    */
   private final Handler mainHandler;
   private int displayRotation;
   /**
    * Track index from the AutoPlayTrack intent extra, -1 when absent; consumed once, either in
    * onServiceConnected or in refreshAdapter, and reset to -1 there.
    */
   private int autoPlayTrack;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   /**
    * startBlinking and stopBlinking work on its handler, runnable, running and intervalMillis
    * fields directly rather than through methods.
    */
   private BlinkScheduler blinker;
   /**
    * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
    * the loop after one more tick; refreshPlayerControls starts it again.
    */
   private Runnable seekUpdater;

   /**
    * Sets field defaults and builds the callback objects only; views and services are first
    * touched in onCreate and onStart.
    */
   public Audio499980() {
      this.downloadMode = DownloadMode.STREAM;
      this.toast = null;
      this.primaryColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.showShareAction = true;
      this.blinkVisible = false;
      this.mainHandler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      // On connection this adopts or seeds the service's playlist and only then starts any
      // requested auto-play, so playTrack hands the service the right playlist object.
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the null checks below allow get() to
            // return null.
            Audio499980.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            Audio499980.this.serviceBound = true;
            Audio499980.this.refreshPlayerControls();
            // A service already paused on this playlist makes the elapsed time start blinking
            // right away, as a Paused broadcast would.
            if(Audio499980.this.audioService != null && Audio499980.this.isPlayingThisPlaylist() && Audio499980.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio499980.this.startBlinking();
            }

            if(Audio499980.this.playlist != null && Audio499980.this.audioService != null) {
               Playlist servicePlaylist = Audio499980.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // When the service already plays an equivalent playlist, its instance replaces
                  // this screen's and the adapter's, so the list shows the service's current index
                  // and state.
                  if(Audio499980.this.playlist.isSameAs(servicePlaylist)) {
                     Audio499980.this.playlist = servicePlaylist;
                     // retryCount is zeroed and auto-resume switched off whenever this screen
                     // hands the service a playlist here, as in playTrack and the pause, stop and
                     // restart menu actions.
                     Audio499980.this.audioService.retryCount = 0;
                     Audio499980.this.audioService.setAutoResume(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio499980.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // A service with no playlist, or an empty one, receives this screen's playlist
                  // without starting playback.
                  Audio499980.this.audioService.setPlaylist(Audio499980.this.playlist);
                  Audio499980.this.audioService.retryCount = 0;
                  Audio499980.this.audioService.setAutoResume(false);
               }

               // An explicit AutoPlayTrack index wins over autoPlayPending; both are consumed here
               // so a later reconnect does not replay. Example: AutoPlayTrack 4 plays track 4 and
               // leaves autoPlayTrack at -1.
               if(Audio499980.this.autoPlayTrack >= 0) {
                  Audio499980.this.playTrack(Audio499980.this.autoPlayTrack);
                  Audio499980.this.autoPlayTrack = -1;
                  Audio499980.this.autoPlayPending = false;
               } else if(Audio499980.this.autoPlayPending) {
                  Audio499980.this.playTrack(0);
                  Audio499980.this.autoPlayPending = false;
               }
            }

            // Shuffle and repeat icons are redrawn after every connection, whichever branch ran
            // above, even while playlist is still null.
            Audio499980.this.updateModeIcons();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio499980.this.serviceBound = false;
         }
      };
      // On connection this makes "audio_cache.dat" the open cache file, merges the per-screen file
      // into it, then starts the sync task that reconciles the tracks' cache states.
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio499980.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            Audio499980.this.cacheBound = true;
            // Three cases: with no cache map yet it switches with false; with a map but no current
            // name it switches with true; with a map on another file it first saves and closes
            // that file, then switches with false. A map already on the shared file is left as it
            // is.
            AudioCacheService cacheService = Audio499980.this.audioCacheService;
            if("audio_cache.dat".length() > 0) {
               if(cacheService.cacheMap != null) {
                  if(!"audio_cache.dat".equals(cacheService.currentFilename)) {
                     if(cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.switchCurrentFile("audio_cache.dat", true);
                     } else {
                        cacheService.requestSave(cacheService.currentFilename);
                        cacheService.closeCache(cacheService.currentFilename);
                        cacheService.switchCurrentFile("audio_cache.dat", false);
                     }
                  }
               } else {
                  cacheService.switchCurrentFile("audio_cache.dat", false);
               }
            }

            AudioCacheService mergeService = Audio499980.this.audioCacheService;
            // The per-screen cache file is merged into the shared one and then deleted by
            // AudioCacheLoader. The merge is skipped once that file is known to be gone (already
            // merged and deleted, or never there), or when that file is itself the open cache.
            if("Audio499980_cache.dat".length() > 0 && !AudioCacheService.isNotFound(mergeService, "Audio499980_cache.dat") && !"Audio499980_cache.dat".equals(mergeService.currentFilename)) {
               Intent mergeIntent = new Intent(mergeService, AudioCacheLoader.class);
               mergeIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", "Audio499980_cache.dat");
               mergeIntent.putExtra("com.caldarix.syakir.hosting_web.extra.MERGE_AND_DELETE", true);
               mergeService.startService(mergeIntent);
            }

            // owner is set before execute because doInBackground reads the playlist and both
            // services through it.
            Audio499980.this.syncTask = new PlaylistCacheSyncTask();
            Audio499980.this.syncTask.owner = Audio499980.this;
            Audio499980.this.syncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio499980.this.cacheBound = false;
            Audio499980.this.cacheBinding = null;
         }
      };
      // Each tick flips currentTimeView between VISIBLE and INVISIBLE. INVISIBLE keeps its
      // layout space, so the controls do not shift while paused playback blinks.
      this.blinker = new BlinkScheduler(new Runnable() {
         @Override
         public final void run() {
            if(Audio499980.this.currentTimeView != null) {
               int visibility;
               if(Audio499980.this.blinkVisible) {
                  visibility = View.VISIBLE;
               } else {
                  visibility = View.INVISIBLE;
               }

               Audio499980.this.currentTimeView.setVisibility(visibility);
               Audio499980.this.blinkVisible = !Audio499980.this.blinkVisible;
            }

         }
      });
      this.seekUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio499980.this.audioService != null) {
               if(Audio499980.this.seekBar != null) {
                  int position = Audio499980.this.audioService.getCurrentPosition();
                  // A position of -1 means the service has none; the time text then reads 0:00.
                  if(position != -1) {
                     Audio499980.this.seekBar.setProgress(position);
                     Audio499980.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio499980.this.seekBar.setProgress(position);
                     Audio499980.this.setCurrentTimeText("0:00");
                  }

                  if(Audio499980.this.audioService.isPlaying()) {
                     Audio499980.this.seekBar.postDelayed(Audio499980.this.seekUpdater, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds share text. Examples with title T, artist A, album B and year Y: all three give "T (A,
    * B, Y)"; album and year give "T (B, Y)"; year alone gives "T (Y)"; none gives "T". A shareable
    * URI follows after a space, and without a title the URI alone is used. The result is
    * wrapped in listening_to, and an empty text is returned as it is.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            if(item.hasShareableUri()) {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               text = title;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // An empty result is returned unwrapped so the share paths can test its length and fall back
      // to "listening to" with the app name.
      return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
   }

   /**
    * Records the request first, since the dialog callbacks and the permission result read the
    * pending fields rather than these parameters. Without storage permission it either explains
    * and asks or asks at once, using requestType as the request code; with it the ringtone is set
    * now. Example: type 3 for track 7 with permission granted calls setRingtoneFromTrack(7,
    * TYPE_ALARM) and resets both fields to -1.
    */
   private void requestRingtoneAccess(int requestType, int trackIndex) {
      this.pendingRequestType = requestType;
      this.pendingRequestIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE;
                  // anything but positive drops the pending request.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio499980.this.pendingRequestType = -1;
                     Audio499980.this.pendingRequestIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is pendingRequestType as read at click time, so
                     // onRequestPermissionsResult maps it back to the same ringtone type.
                     ActivityCompat.requestPermissions(Audio499980.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio499980.this.pendingRequestType);
                     return;
                  default:
                     Audio499980.this.pendingRequestType = -1;
                     Audio499980.this.pendingRequestIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio499980.this.pendingRequestType = -1;
                  Audio499980.this.pendingRequestIndex = -1;
               }
            });
            return;
         }

         // The pending fields stay set here; onRequestPermissionsResult uses pendingRequestIndex
         // and then clears both.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
         return;
      }

      switch(requestType) {
      case 1:
         this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      this.pendingRequestType = -1;
      this.pendingRequestIndex = -1;
   }

   /**
    * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver. onCreate passes 0 while track info is showing or being restored and
    * 86400000 ms, one day, otherwise; onRestart passes one day.
    */
   private void loadPlaylistFile(long maxAgeMillis) {
      Intent intent = new Intent("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.LOAD", null, this, Audio499980_PlaylistManager.class);
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.FILENAME", "Audio499980_playlist.json");
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the dialog 2 fields for a live stream. With metadata other than the empty instance, the
    * title gains two line separators and the song title, and the stream block lists status,
    * current and unique listeners, peak, maximum and bitrate on five lines. Artist, album and year
    * are cleared so onPrepareDialog hides those rows. Example: item "Radio" and song "Tune" give
    * "Radio", a blank line, then "Tune".
    */
   private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
      String shoutcastText;
      if(metadata != null && metadata != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Can be reached from a fetch callback; infoTask and pendingItem are cleared at once, and the
    * dialog swap is posted to mainHandler so it runs on that handler's thread.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.infoTask = null;
      this.pendingItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               // Drops progress dialog 3 before info dialog 2 is shown; showDialog(2) then runs
               // onPrepareDialog, which reads the fields filled on the next line.
               Audio499980.this.removeDialog(3);
               Audio499980.this.fillStreamTrackInfo(item, metadata);
               Audio499980.this.trackInfoScrollY = 0;
               Audio499980.this.showingTrackInfo = true;
               Audio499980.this.showDialog(2);
               Audio499980.this.differsFromLastBadStream(item.uri);
            }
         });
      }

   }

   /**
    * SEQUENTIAL resets the shuffle drawable and tints it with secondaryColor; SHUFFLE keeps the
    * drawable and tints it with primaryColor; any other value resets it with the secondary tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.secondaryColor;
            break;
         case SHUFFLE:
            color = this.primaryColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * The mode goes to this screen's playlist, then to the service's, then to the icon, to shared
    * preferences under PLAYLIST_MODE, and to a toast when a message is given; menu callers pass
    * null to skip the toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            // When the service holds a separate playlist object, copying this screen's order keeps
            // both in the same shuffled order; the copy happens only if the service has no items
            // or the same count. Example: 10 order entries against 10 service items are copied;
            // against 12 items the service shuffles on its own.
            boolean orderCopied = false;
            if(this.playlist != null) {
               Playlist ownPlaylist = this.playlist;
               if(ownPlaylist != null && ownPlaylist.order != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || ownPlaylist.order.size() == servicePlaylist.items.size())) {
                  servicePlaylist.order = new ArrayList<>(ownPlaylist.order);
                  orderCopied = true;
               }
            }

            if(!orderCopied) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes the preference before returning.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF uses the plain repeat drawable with secondaryColor; ONE_TRACK the repeat-one drawable
    * with primaryColor; ALL_TRACKS the plain drawable with primaryColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.secondaryColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.primaryColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.primaryColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * The service gets the mode through setRepeatMode while this screen's playlist field is set
    * directly; the value stored under REPEAT_MODE is what getRepeatMode returns later.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One listener receives both OK and Cancel, so callers switch on which; dismissing by back or
    * an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only when the service plays this playlist; otherwise play shows. Exactly one
    * button is VISIBLE and the other GONE.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only with the cache service bound, a non-empty file name and that name existing in the
    * cache map's directory; the sync task uses it to check cache entries against the files.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.cacheMap.getDirectory(), fileName).exists();
   }

   /**
    * True only for a non-null value that differs from lastBadStreamUri.
    */
   private boolean differsFromLastBadStream(String uri) {
      return uri != null && !uri.equals(this.lastBadStreamUri);
   }

   /**
    * The OK button opens the system page where the user can allow this package to change system
    * settings, with request code 50; onActivityResult then continues to requestRingtoneAccess.
    * Cancel or dismissal clears the pending request.
    */
   private void requestWriteSettingsAccess(int requestType, int trackIndex) {
      this.pendingRequestType = requestType;
      this.pendingRequestIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio499980.this.pendingRequestType = -1;
               Audio499980.this.pendingRequestIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               // The "package:" URI names whose settings page opens.
               intent.setData(Uri.parse("package:com.caldarix.syakir.hosting_web"));
               Audio499980.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio499980.this.pendingRequestType = -1;
               Audio499980.this.pendingRequestIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio499980.this.pendingRequestType = -1;
            Audio499980.this.pendingRequestIndex = -1;
         }
      });
   }

   // Hands the loaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            Playlist ownPlaylist = this.playlist;
            // same stays true when this screen's playlist is the service's object or all ten
            // compared fields match; then only playerState is copied before handing over.
            boolean same = true;
            if(ownPlaylist != servicePlaylist) {
               if(ownPlaylist instanceof Playlist) {
                  if(!EqualsUtils.equal(servicePlaylist.path, ownPlaylist.path) || !EqualsUtils.equal(servicePlaylist.id, ownPlaylist.id)
                        || !EqualsUtils.equal(servicePlaylist.source, ownPlaylist.source) || !EqualsUtils.equal(servicePlaylist.folder, ownPlaylist.folder)
                        || !EqualsUtils.equal(servicePlaylist.shuffleMode, ownPlaylist.shuffleMode) || !EqualsUtils.equal(servicePlaylist.expansionMode, ownPlaylist.expansionMode)
                        || !EqualsUtils.equal(servicePlaylist.repeatMode, ownPlaylist.repeatMode) || !EqualsUtils.equal(servicePlaylist.timestamp, ownPlaylist.timestamp)
                        || !EqualsUtils.equal(servicePlaylist.items, ownPlaylist.items) || !EqualsUtils.equal(servicePlaylist.order, ownPlaylist.order)) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }

            if(!same) {
               // A service playing a playlist that is not isSameAs the new one keeps it; the new
               // playlist is not handed over at all.
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The current index is found in three tries: the service playlist's own index when
               // its item matches the service's current item, then an equals search over the new
               // items, then a case-insensitive URI search. Example: when the service's index is
               // -1 and it plays "b.mp3", found at position 5 of the new items, the new playlist's
               // current index becomes 5.
               int index = servicePlaylist.getCurrentIndex();
               found: {
                  if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                     AudioItem currentItem = this.audioService.getCurrentItem();
                     if(currentItem != null) {
                        byItem: {
                           if(newPlaylist.items != null && currentItem != null) {
                              int size = newPlaylist.items.size();
                              for(index = 0; index < size; index++) {
                                 if(currentItem.equals(newPlaylist.items.get(index))) {
                                    break byItem;
                                 }
                              }
                           }

                           index = -1;
                        }

                        if(index == -1) {
                           String uri = currentItem.uri;
                           if(newPlaylist.items != null && uri != null) {
                              int size = newPlaylist.items.size();
                              for(index = 0; index < size; index++) {
                                 if(uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                    // break found keeps the URI match; running off the end leaves
                                    // -1, which isValidIndex rejects, so the new playlist's index
                                    // is left alone.
                                    break found;
                                 }
                              }

                              index = -1;
                           } else {
                              index = -1;
                           }
                        }
                     } else {
                        index = -1;
                     }
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copies the service's state so the new object reports it, for example when
            // saveListPosition stores playerState.
            newPlaylist.playerState = this.audioService.getState();
         }

         // Reached also when the service has no playlist; the new one is then handed over as is.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.retryCount = 0;
      }
   }

   /**
    * Empty or null messages show nothing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * -1 asks for the toolbar theme's text colour; if that theme attribute resolves to 0, the
    * primary colour keeps its last value. The secondary colour is the theme's disabled variant of
    * the primary. onCreate calls this with -1 and onToolbarSwatchReady with the swatch text
    * colour.
    */
   private void applyToolbarTheme(int color) {
      if(color == -1) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      this.secondaryColor = this.primaryColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         this.secondaryColor = ThemeUtils.getDisabledTextColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleView = this.findViewById(R.id.track_title);
      if(trackTitleView != null) {
         trackTitleView.setTextColor(this.primaryColor);
      }

      TextView currentView = this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.primaryColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.primaryColor);
      }

   }

   /**
    * Checks run in order: external storage mounted, playlist present, item found at the index, not
    * a live stream, and telephony for the ringtone type; the first failure shows a long toast and
    * stops. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are allowed on
               // devices without it.
               if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Moves this screen's cursor, then asks the service to play that index from this playlist. The
    * item is looked up through the adapter's playlist, and nothing is sent when that lookup fails
    * or the service is not connected.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         if(adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
         } else {
            item = null;
         }
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.retryCount = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.caldarix.syakir.hosting_web.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Clearing the cached title view makes the next setTrackTitle look it up again.
         this.titleView = null;
         // When not yet bound, the same intent binds with BIND_AUTO_CREATE, and
         // onServiceConnected refreshes the controls.
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.refreshPlayerControls();
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION are accepted; any other value throws
    * IllegalArgumentException, so callers must pass one of those three RingtoneManager constants.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int labelId;
      if(ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch(ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      } else {
         labelId = R.string.alarm_sound;
      }

      return this.getString(labelId);
   }

   /**
    * The text is recorded before the view lookup so statusText is current even when the view
    * cannot be found.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Starts a rebuild from the four resource arrays through the playlist manager, which is asked
    * to save the result; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops the
    * spinner started at the end.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio499980_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.path = "Audio499980/playlist_936861_714959_499980";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      // The descriptor published here carries the path, expansion mode, both modes and the owner
      // class, while the intent carries the array ids and the file name.
      Audio499980_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499980_track_files);
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499980_track_titles);
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499980_track_descriptions);
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499980_track_types);
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.FILENAME", "Audio499980_playlist.json");
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use and only swaps its playlist afterwards, restores the scroll
    * from listIndex, then handles any pending auto-play.
    */
   private void refreshAdapter() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         // listIndex is written by saveListPosition to this activity's own preferences; 0 when
         // absent.
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Parsed as isStopped() || (isPaused() && !sameAsService), so auto-play never
            // interrupts a playing track nor one paused on this playlist. Example: a service
            // paused on another playlist plays autoPlayTrack; paused on this one nothing plays,
            // though autoPlayTrack is still cleared below.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.autoPlayPending) {
               return;
            }

            boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }

   }

   /**
    * A named preferences file shared across the app under that name, unlike getPreferences, which
    * is tied to this activity class and holds the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.caldarix.syakir.hosting_web.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
         // constant; a missing key yields OFF. The fallbacks below run only when no preferences
         // object is returned.
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         // Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, an unknown stored name
         // throws, and the playlist and service are consulted only without a preferences object.
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   private void saveListPosition() {
      if(this.layoutManager != null) {
         // NO_POSITION means no item is fully visible, as in an empty list; 0 is stored then.
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == RecyclerView.NO_POSITION) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               // Player state and current track are stored only when a playlist exists; the list
               // position is stored in every case.
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * The guard behind most player UI: controls, broadcasts and previous/next act on the service
    * only when it plays a playlist isSameAs this screen's.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 changing system settings needs no runtime grant, so true is returned.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts
      // as none.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Before the refresh item exists, startProgressWhenReady records the request.
    * onCreateOptionsMenu calls this again once the item is found, and the flag survives recreation
    * through the instance state.
    */
   private void startRefreshAnimation() {
      boolean startWhenReady;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startWhenReady = false;
      } else {
         startWhenReady = true;
      }

      this.startProgressWhenReady = startWhenReady;
   }

   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Clearing the flag keeps a menu rebuilt later from restarting the spinner.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * The seek bar is looked up on every call because onStop sets the field to null. The enabled
    * branch runs only when the service plays this playlist; otherwise the bar is disabled and
    * zeroed, no_track is shown and the list redrawn.
    */
   private void refreshPlayerControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view is
               // cached yet, no status was recorded, or the status is no_track, so other status
               // text already on screen stays.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String currentText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  currentText = "0:00";
               }

               this.setCurrentTimeText(currentText);
               int duration = this.audioService.getDuration();
               // A duration of -1 shows "0:00" instead of a formatted time.
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  // Starts the once-a-second seekUpdater loop only while playing.
                  this.seekBar.postDelayed(this.seekUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek, and only when the service still plays this playlist; the
                  // time label follows the thumb either way.
                  if(fromUser && Audio499980.this.audioService != null) {
                     if(Audio499980.this.isPlayingThisPlaylist()) {
                        Audio499980.this.audioService.seekTo(progress);
                     }

                     Audio499980.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   /**
    * The intent carries only the file name; the playlist itself is published through
    * setCurrentPlaylist just before.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.SAVE", null, this, Audio499980_PlaylistManager.class);
      intent.putExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.FILENAME", "Audio499980_playlist.json");
      Audio499980_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if(this.blinker != null) {
         BlinkScheduler scheduler = this.blinker;
         // The running flag keeps a second start from posting the toggle twice; the first toggle
         // comes after intervalMillis.
         if(!scheduler.running) {
            scheduler.handler.postDelayed(scheduler.runnable, scheduler.intervalMillis);
            scheduler.running = true;
         }
      }

   }

   private void stopBlinking() {
      if(this.blinker != null && this.currentTimeView != null) {
         BlinkScheduler scheduler = this.blinker;
         scheduler.handler.removeCallbacks(scheduler.runnable);
         scheduler.running = false;
         // Restoring VISIBLE keeps the time from staying hidden when blinking stops on an
         // invisible tick.
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Both modes are read fresh, from preferences first.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Negative indexes are ignored; any other index is passed to playTrack.
    */
   @Override
   public final void onTrackClick(int trackIndex) {
      if(trackIndex < 0) {
         return;
      }

      this.playTrack(trackIndex);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * The group id encodes the action and the item id carries the track index, which
    * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
    * 4 share. Nothing is added for an invalid index.
    */
   @Override
   public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
      if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
         AudioItem item = this.playlist.getItem(trackIndex);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony, matching the check setRingtoneFromTrack makes
         // later.
         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio499980_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 returns from the write-settings page opened by requestWriteSettingsAccess; a
    * grant resumes the chain at the storage-permission step, a refusal drops the pending request.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
               this.requestRingtoneAccess(this.pendingRequestType, this.pendingRequestIndex);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play sends the current index, 0 without a playlist, with player type 0 after handing over the
    * playlist; pause and stop send the service's own actions.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.retryCount = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.caldarix.syakir.hosting_web.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.caldarix.syakir.hosting_web.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // With the service on another playlist, previous and next only move this screen's
            // cursor and redraw the list, so nothing starts playing.
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a stored
            // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * The item id is the track index and the group id the action; an item id of -1 and unknown
    * groups go to super. Every other path reports the item as handled, including those that only
    * showed a toast or did nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if(itemId != -1) {
         int groupId = menuItem.getGroupId();
         // Group 6 only records the item and opens progress dialog 3; onPrepareDialog starts the
         // fetch.
         if(groupId != 6) {
            Intent shareIntent = null;
            boolean updated = false;
            groups: switch(groupId) {
            // Groups 1 to 3: with system-settings write access the chain goes to the
            // storage-permission step, otherwise to the settings page first. A disabled feature
            // falls through to the handled return.
            case 1:
               if(this.ringtoneEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtoneAccess(1, itemId);
                     return true;
                  }

                  this.requestWriteSettingsAccess(1, itemId);
                  return true;
               }
               break;
            case 2:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtoneAccess(2, itemId);
                     return true;
                  }

                  this.requestWriteSettingsAccess(2, itemId);
                  return true;
               }
               break;
            case 3:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtoneAccess(3, itemId);
                     return true;
                  }

                  this.requestWriteSettingsAccess(3, itemId);
                  return true;
               }
               break;
            case 4:
               if(this.shareEnabled) {
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null) {
                        String description = this.describeTrack(item);
                        // An empty describeTrack result is replaced by "listening to" with the app
                        // name.
                        String text = description.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appResourceId)) : description;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            default:
               switch(groupId) {
               // Group 11 downloads a cacheable, non-live track and plays it when done: the PLAY
               // intent is wrapped in a PendingIntent, carrying another that reloads the playlist
               // file, and passed to the cache download.
               case 11:
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from UniqueIds, so one made
                        // earlier for another track is not matched and reused.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.caldarix.syakir.hosting_web.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.caldarix.syakir.hosting_web.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.caldarix.syakir.hosting_web.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("com.caldarix.syakir.hosting_web.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.caldarix.syakir.hosting_web.extra.PLAYLIST_MANAGER_PREFIX", Audio499980_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.caldarix.syakir.hosting_web.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio499980_PlaylistManager.createLoadIntent(this, "Audio499980_playlist.json");
                        playIntent.putExtra("com.caldarix.syakir.hosting_web.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                           // A bound cache service is called directly; otherwise the same download
                           // is sent as a DOWNLOAD intent that starts AudioCacheService.
                           if(this.audioCacheService != null) {
                              this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                              break;
                           }

                           Intent downloadIntent = new Intent("com.caldarix.syakir.hosting_web.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", item.uri);
                           downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT", autoplayIntent);
                           this.startService(downloadIntent);
                           break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break groups;
               // Group 12 downloads without auto-play, directly or by intent, for cacheable
               // non-live tracks only.
               case 12:
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.downloadFile(item.uri);
                           return true;
                        }

                        Intent downloadIntent = new Intent("com.caldarix.syakir.hosting_web.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                     }
                  }
                  break groups;
               // Group 13 cancels a download only while the cache map reports QUEUED or
               // DOWNLOADING; the FileDownloader intent carries the URI, the current time and the
               // open cache file name.
               case 13:
                  if(this.playlist != null && this.audioCacheService != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = item.uri;
                        if(cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                           CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                           if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                              Intent cancelIntent = new Intent("com.caldarix.syakir.hosting_web.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                              cancelIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", uri);
                              cancelIntent.putExtra("com.caldarix.syakir.hosting_web.extra.TIMESTAMP", System.currentTimeMillis());
                              cancelIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                              cacheService.startService(cancelIntent);
                              return true;
                           }
                        }
                     }
                  }
                  break groups;
               // Groups 14 and 15 both play the track.
               case 14:
               case 15:
                  this.playTrack(itemId);
                  break;
               // Groups 16 and 17 pause or stop only when the chosen track is the service's
               // current one on this playlist.
               case 16:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.retryCount = 0;
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break groups;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.retryCount = 0;
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break groups;
               // Group 18 restarts from zero: for the service's current track it seeks to 0 and
               // also resets the stored position; for any other track it only resets the stored
               // position, which needs the cache service.
               case 18:
                  if(this.audioService != null && this.playlist != null) {
                     if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                           this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                        }

                        updated = true;
                     } else if(this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                        updated = true;
                     }

                     if(updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break groups;
               // Group 19 deletes the cached file, directly or through a DELETE intent.
               case 19:
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.deleteCachedFile(item.uri);
                           return true;
                        }

                        Intent deleteIntent = new Intent("com.caldarix.syakir.hosting_web.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                     }
                  }
                  break groups;
               default:
                  return super.onContextItemSelected(menuItem);
               }

               // Reached by the groups that break out of the inner switch: 11 once a download is
               // requested, and 14 and 15.
               getEventName();
               this.getActivityTitleForAnalytics();
               return true;
            }
         } else if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               item.type.isLiveStream();
               this.pendingItem = item;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   /**
    * Inflates the player bar, wires its buttons, prepares the list, restores dialog and status
    * state, reads AutoPlayTrack, then gets a playlist: it waits for a load already under way,
    * starts a file load for expandable playlists, or builds the playlist from resources at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio499980_activity_title);
      // With View.NO_ID the inflated view keeps the id of its own root.
      ViewStub stub = this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton stopButton = this.findViewById(R.id.stop);
      if(stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The list must exist in the layout set by setContentView; recyclerView is used without a
      // null check from here on.
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appResourceId == -1) {
         this.appResourceId = AppUtils.getAppNameResId(this);
      }

      int index = 0;
      boolean restoringTrackInfo;
      // restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending at
      // save time.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A restored status is written back to the title view at once.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // While the manager is loading, the result arrives by broadcast, so no second request is
      // made here.
      if(!Audio499980_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this);
         if(this.playlistExpandable) {
            this.needsRefresh = true;
            this.loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // Builds the playlist synchronously from four parallel string arrays, one item per
            // index.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.path = "Audio499980/playlist_936861_714959_499980";
            builder.state = Playlist.Builder.State.BUILDING;
            Resources resources = this.getResources();
            String[] files = resources.getStringArray(R.array.Audio499980_track_files);
            String[] titles = resources.getStringArray(R.array.Audio499980_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Audio499980_track_descriptions);
            String[] types = resources.getStringArray(R.array.Audio499980_track_types);
            builder.items = null;
            builder.state = Playlist.Builder.State.BUILDING;
            populate: {
               // The four arrays must all exist and have equal lengths; otherwise items stays null
               // and a playlist with no items is built, still stamped and marked READY.
               if(files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                  builder.items = new ArrayList<>(files.length);
                  int length = files.length;

                  for(; index < length; ++index) {
                     if(builder.state == Playlist.Builder.State.CANCELLED) {
                        break populate;
                     }

                     String file = files[index];
                     // valueOf throws IllegalArgumentException when a type string is not a
                     // TrackType constant.
                     AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[index]);
                     AudioItem.Builder itemBuilder = new AudioItem.Builder();
                     itemBuilder.uri = file;
                     itemBuilder.title = titles[index];
                     itemBuilder.description = descriptions[index];
                     itemBuilder.type = type;
                     AudioItem item = itemBuilder.build();
                     builder.items.add(item);
                  }
               }

               builder.timestamp = System.currentTimeMillis();
               builder.state = Playlist.Builder.State.READY;
            }

            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            // The built playlist reaches the adapter through refreshAdapter; onServiceConnected
            // later compares it with the service's playlist.
            this.playlist = builder.build();
            this.refreshAdapter();
         }
      } else {
         // After recreation the saved flags are kept; otherwise both flags take the isExpandable
         // result.
         if(savedInstanceState == null) {
            this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this);
         }

         // A running expansion restarts the spinner so it matches the PLAYLIST_EXPANDED broadcast
         // still to come.
         if(Audio499980_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // STREAM_MUSIC makes the volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      this.applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress; both are managed
    * dialogs, so onPrepareDialog runs before each showing.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
         // onSaveInstanceState reads its scroll offset.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         builder.setTitle(R.string.track_info_dialog_title);
         return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio499980.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio499980.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling stops the fetch, and removeDialog discards the dialog so the next
         // showDialog(3) builds it again.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio499980.this.infoTask != null) {
                  Audio499980.this.infoTask.cancel(true);
                  Audio499980.this.infoTask = null;
                  Audio499980.this.pendingItem = null;
                  Audio499980.this.removeDialog(3);
               }
            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The share action is forced into the toolbar or removed; the refresh item is kept only when
    * needsRefresh, and a spinner requested before the menu existed is started now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needsRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running info fetch and drops the references to the pending item and the service
    * before the activity goes away.
    */
   @Override
   protected void onDestroy() {
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      // Scrolls to the service's current index only while it plays this playlist and is not
      // stopped; otherwise a toast says there is no current track.
      case R.id.goto_current_track:
         if(this.isPlayingThisPlaylist() && !this.audioService.isStopped()) {
            this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
         } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }

         handled = true;
         break;
      // The list position is saved before the rebuild starts, so refreshAdapter can restore it
      // when the expanded playlist arrives.
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      // With a prepared service the text is "listening to" the now-playing text, then a space and
      // the current item's URI when that is shareable; otherwise describeTrack of this playlist's
      // current item. A no_track text is not used.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasShareableUri()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeTrack(this.playlist.getCurrentItem());
         }

         // Empty text falls back to "listening to" with the app name.
         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appResourceId)) : text;
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if(!handled) {
         return super.onOptionsItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Saves the list position on every pause so refreshAdapter can return to it.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * For dialog 2 this writes the fields into trackInfoView; each of the artist, album, year,
    * stream-status and description sections shows its heading, line and text only when its field
    * is non-empty and is GONE otherwise. For dialog 3 it starts the fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // A null or empty title shows track_has_no_title.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text is laid out, restoring the
                  // saved offset.
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio499980.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // Live streams fetch listener and bitrate metadata; other tracks read title, album,
            // artist and year tags.
            if(item.type.isLiveStream()) {
               // Stream metadata is fetched only when the URI differs from lastBadStreamUri;
               // otherwise the dialog opens with empty metadata.
               if(this.differsFromLastBadStream(item.uri)) {
                  this.pendingItem = item;
                  StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                     @Override
                     public void onMetadataRetrieved(StreamMetadata metadata) {
                        Audio499980.this.showTrackInfo(item, metadata);
                     }
                  };
                  StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                  this.infoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, StreamMetadata.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
               @Override
               public void onTrackInfoRetrieved(String title, String album, String artist, String year) {
                  Audio499980.this.infoTask = null;
                  Audio499980.this.pendingItem = null;
                  Audio499980.this.removeDialog(3);
                  // The tag title falls back to the item's title when empty; the stream section is
                  // cleared and the description comes from the item.
                  Audio499980.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  Audio499980.this.trackInfoAlbum = album;
                  Audio499980.this.trackInfoArtist = artist;
                  Audio499980.this.trackInfoYear = year;
                  Audio499980.this.trackInfoShoutcast = "";
                  Audio499980.this.trackInfoDescription = item.description;
                  Audio499980.this.trackInfoScrollY = 0;
                  Audio499980.this.showingTrackInfo = true;
                  Audio499980.this.showDialog(2);
               }
            };
            // Bundled assets are read through an AssetFileDescriptor; anything else goes by URI to
            // RemoteTrackInfoTask.
            if(item.isAsset()) {
               AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackListener);
               this.infoTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = this.playlist.folder;
                  // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                  // folder leaves "a.mp3".
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.infoTask = null;
                  this.pendingItem = null;
                  if(this.mainHandler != null) {
                     this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio499980.this.removeDialog(3);
                           Audio499980.this.trackInfoTitle = item.title;
                           Audio499980.this.trackInfoAlbum = "";
                           Audio499980.this.trackInfoArtist = "";
                           Audio499980.this.trackInfoYear = "";
                           Audio499980.this.trackInfoShoutcast = "";
                           Audio499980.this.trackInfoDescription = item.description;
                           Audio499980.this.trackInfoScrollY = 0;
                           Audio499980.this.showingTrackInfo = true;
                           Audio499980.this.showDialog(2);
                        }
                     });
                  }

                  return;
               }
            }

            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackListener);
            this.infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // With no pending item there is nothing to fetch, so the progress dialog is removed in a
         // later message rather than during its own preparation.
         if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio499980.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * The checked submenu entries are refreshed from the stored modes each time the menu is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 come from requestRingtoneAccess, and code 3 maps to ringtone type 4. An empty
      // grantResults means the request was interrupted.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFromTrack(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFromTrack(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFromTrack(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      // The pending request is cleared for every code, including those handed to super.
      this.pendingRequestType = -1;
      this.pendingRequestIndex = -1;
   }

   /**
    * Only expandable playlists are refreshed here: an EXPANDED status re-runs the expansion and a
    * SAVED status reloads the file with one day as maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdLoader.reset();
         PlaylistStatus status = Audio499980_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Every key written here is read back in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadStreamUri);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live view only while the info dialog shows; otherwise
      // the key is left out and onCreate restores 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service unless it is bound or a bind is pending, binds the cache service
    * unless bound, registers three local receivers once each, and redraws the controls.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.downloadMode = PodcastPreferences.getDownloadMode(this);
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.caldarix.syakir.hosting_web.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.caldarix.syakir.hosting_web.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 go
         // with the bind intent.
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         this.bindService(new Intent("com.caldarix.syakir.hosting_web.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only while its field is null, and onStop
      // unregisters it and sets the field back to null, so starts and stops stay paired.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.caldarix.syakir.hosting_web.broadcast.STATE_CHANGED");
         filter.addAction("com.caldarix.syakir.hosting_web.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.caldarix.syakir.hosting_web.broadcast.POSITION_CHANGED");
         filter.addAction("com.caldarix.syakir.hosting_web.broadcast.TRACK_CHANGED");
         filter.addAction("com.caldarix.syakir.hosting_web.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.caldarix.syakir.hosting_web.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.caldarix.syakir.hosting_web.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // This may run before onServiceConnected; the connection callback refreshes the controls
      // again once the service arrives.
      this.refreshPlayerControls();
   }

   /**
    * The playlist is saved first, only when the manager is not busy; then the sync task is
    * cancelled, services unbound, receivers unregistered and cached views dropped.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio499980_PlaylistManager.isBusy(this)) {
         this.savePlaylist();
      }

      if(this.syncTask != null) {
         this.syncTask.cancel(true);
         this.syncTask = null;
      }

      // Clearing serviceBindRequested lets the next onStart bind again.
      if(this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // These views are looked up again on their next use.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A background of -1 leaves the player bar's colour as it is; the text colour goes to
    * applyToolbarTheme, where -1 means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout layout = this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The layout must provide the music_controls stub and the recycler that onCreate uses.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.caldarix.syakir.hosting_web.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.caldarix.syakir.hosting_web.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Loaded or expanded playlists replace this screen's playlist, take the stored modes, are
    * synchronised with the service and shown; a failed load starts an expansion instead.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean pushToService = true;
         if("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before this.playlist is replaced, so the check compares the service
            // against the previous playlist: without a service, or with one playing something
            // else, the extra push below is skipped.
            if(Audio499980.this.audioService == null || Audio499980.this.audioService.getPlaylist() != null && !Audio499980.this.audioService.getPlaylist().isSameAs(Audio499980.this.playlist)) {
               pushToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio499980.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio499980.this.getShuffleMode();
            Playlist loadedPlaylist = Audio499980_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio499980.this.playlist = loadedPlaylist;
               // The stored shuffle and repeat modes override those read from the file.
               Audio499980.this.playlist.repeatMode = repeatMode;
               Audio499980.this.playlist.shuffleMode = shuffleMode;
               Audio499980.this.syncServicePlaylist(Audio499980.this.playlist);
               Audio499980.this.refreshAdapter();
               Audio499980.this.updateModeIcons();
               // Writes the playlist back with those modes.
               Audio499980.this.savePlaylist();
               if(pushToService) {
                  Audio499980.this.audioService.setPlaylist(Audio499980.this.playlist);
                  Audio499980.this.audioService.retryCount = 0;
               }

               Audio499980.this.refreshPlayerControls();
               if(Audio499980.this.audioService != null && Audio499980.this.isPlayingThisPlaylist() && Audio499980.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio499980.this.startBlinking();
               }
            }

            return;
         }

         // When no saved file could be loaded, the playlist is rebuilt from resources.
         if("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio499980.this.expandPlaylist();
            return;
         }

         if("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio499980.this.audioService == null || Audio499980.this.audioService.getPlaylist() != null && !Audio499980.this.audioService.getPlaylist().isSameAs(Audio499980.this.playlist)) {
               pushToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio499980.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio499980.this.getShuffleMode();
            Playlist expandedPlaylist = Audio499980_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio499980.this.playlist = expandedPlaylist;
               Audio499980.this.playlist.repeatMode = repeatMode;
               Audio499980.this.playlist.shuffleMode = shuffleMode;
               Audio499980.this.syncServicePlaylist(Audio499980.this.playlist);
               Audio499980.this.refreshAdapter();
               Audio499980.this.updateModeIcons();
               if(pushToService) {
                  Audio499980.this.audioService.setPlaylist(Audio499980.this.playlist);
                  Audio499980.this.audioService.retryCount = 0;
               }
            }

            // The spinner stops whether or not a playlist was returned.
            Audio499980.this.stopRefreshAnimation();
            return;
         }

         // Only an ERROR broadcast with the ERROR_EXPANDING status stops the spinner. valueOf
         // throws if the status name is not a PlaylistStatus constant.
         if(!"com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio499980.this.stopRefreshAnimation();
                  return;
               default:
                  return;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Turns service broadcasts into player bar updates, and ignores all of them unless the service
    * plays this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio499980.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.caldarix.syakir.hosting_web.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.STATE");
            intent.getIntExtra("com.caldarix.syakir.hosting_web.extra.PLAYER_TYPE", 0);
            // Preparing shows the new title, the pause button and a zeroed position; Stopped
            // resets the bar and clears any title other than no_track to empty; Playing redraws
            // all controls; Paused shows the play button and starts blinking.
            switch(AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing:
               if(Audio499980.this.audioService != null) {
                  Audio499980.this.setTrackTitle(Audio499980.this.audioService.getNowPlayingText());
               }

               Audio499980.this.updatePlayPauseButtons(true);
               Audio499980.this.stopBlinking();
               if(Audio499980.this.seekBar != null) {
                  Audio499980.this.seekBar.setProgress(0);
               }

               Audio499980.this.setCurrentTimeText("0:00");
               break;
            case Stopped:
               Audio499980.this.resetSeekBar();
               Audio499980.this.updatePlayPauseButtons(false);
               Audio499980.this.stopBlinking();
               if(Audio499980.this.statusText != null && !Audio499980.this.statusText.equals(Audio499980.this.getString(R.string.no_track))) {
                  Audio499980.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio499980.this.refreshPlayerControls();
               Audio499980.this.updatePlayPauseButtons(true);
               Audio499980.this.stopBlinking();
               break;
            case Paused:
               Audio499980.this.updatePlayPauseButtons(false);
               Audio499980.this.startBlinking();
               break;
            default:
               break;
            }

            // Every state change redraws the list so its rows reflect the new state.
            RecyclerView.Adapter adapter = Audio499980.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // The position extra defaults to 0 when absent.
         if("com.caldarix.syakir.hosting_web.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio499980.this.seekBar != null) {
               int position = intent.getIntExtra("com.caldarix.syakir.hosting_web.extra.SEEK_POSITION", 0);
               Audio499980.this.seekBar.setProgress(position);
               Audio499980.this.setCurrentTimeText(TimeFormatter.format(position));
            }

            return;
         }

         if("com.caldarix.syakir.hosting_web.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               // A non-empty text arriving while the service is stopped blanks the title unless it
               // already reads no_track; an empty text shows no_track. Example: stopped, title
               // "Song", incoming text "Song" sets "".
               if(Audio499980.this.audioService != null && Audio499980.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio499980.this.statusText != null && !Audio499980.this.statusText.equals(Audio499980.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio499980.this.getString(R.string.no_track);
            }

            Audio499980.this.setTrackTitle(nowPlaying);
            return;
         }

         // TRACK_CHANGED needs nothing here; an ERROR shows its message as the title.
         if(!"com.caldarix.syakir.hosting_web.broadcast.TRACK_CHANGED".equals(action) && "com.caldarix.syakir.hosting_web.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio499980.this.setTrackTitle(errorMessage);
            }
         }

      }
   }

   // Brings the audio cache states of the playlist's tracks in line with the files and the player.
   final class PlaylistCacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute; the task reads the playlist, both services and the list
       * through it.
       */
      Audio499980 owner;

      /**
       * Returns whether any cache state changed. Storage counts as available when mounted,
       * read-only or not.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist ownerPlaylist = this.owner.playlist;
         boolean changed = false;
         if(ownerPlaylist != null && this.owner.audioCacheService != null) {
            String storageState = Environment.getExternalStorageState();
            boolean storageAvailable;
            if(!"mounted".equals(storageState) && !"mounted_ro".equals(storageState)) {
               storageAvailable = false;
            } else {
               storageAvailable = true;
            }

            // On Wi-Fi, queued downloads are started during the pass.
            boolean onWifi = ConnectivityUtils.isOnWifi();
            if(this.owner.audioService != null) {
               boolean playingThis = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
               AudioItem currentItem;
               // When the service plays another playlist the empty item is used, so no track
               // counts as current.
               if(playingThis) {
                  currentItem = this.owner.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.emptyItem();
               }

               int size = this.owner.playlist.size();
               changed = false;

               for(int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.owner.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent;
                     if(currentItem != null && item.uri != null && currentItem.uri != null) {
                        // URIs are compared after normalizeUri and without regard to case.
                        isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                     } else {
                        isCurrent = false;
                     }

                     if(this.owner.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        // A cached flag whose file no longer exists is cleared; a DOWNLOADED entry
                        // not yet flagged is flagged when the file exists and reset to NONE when
                        // not.
                        if(cacheItem.cached) {
                           if(!(storageAvailable && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                              this.owner.audioCacheService.setCached(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                              this.owner.audioCacheService.setCached(uri, true);
                           } else {
                              this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED entry starts downloading only on Wi-Fi and only for cacheable,
                        // non-live items; a PLAYING or STREAMING entry that is not the service's
                        // current track becomes STOPPED.
                        if(onWifi && state == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              this.owner.audioCacheService.downloadFile(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                           this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; in any other state it is left as is.
                     if(playingThis && isCurrent) {
                        CacheItem.CacheState newState;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.owner.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.owner.audioCacheService.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the cached-file checks run; no download starts and no play
               // state changes.
               int size = this.owner.playlist.size();
               changed = false;

               for(int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.owner.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.owner.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        if(cacheItem.cached) {
                           if(storageAvailable && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           this.owner.audioCacheService.setCached(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                              this.owner.audioCacheService.setCached(uri, true);
                           } else {
                              this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The list is redrawn only when something changed and the task was not cancelled.
         if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
