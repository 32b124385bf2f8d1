/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in the
 * volatile status field and in SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The last loaded or expanded playlist is kept
 * in a static field; expand and save work from it, so a load or setCurrentPlaylist must come
 * first. Cancel intents are handled in onStartCommand, while queued work runs later on the worker
 * thread.
 */
package com.telsara.music.davido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.telsara.music.davido.Playlist.PlaylistBuilder;
import com.telsara.music.davido.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

	/**
	 * {@link IntentService} that loads, expands and saves playlists on its worker thread and reports the results
	 * through local broadcasts. Its status is stored in {@link SharedPreferences} so that other components can query
	 * it, and a running operation can be cancelled with a cancel action.
	 */
	public class Audio618953_PlaylistManager extends IntentService
	{
		/**
		 * Actions and broadcasts are built from this prefix, but extras use EXTRA_PREFIX, so
		 * senders and receivers must use these constants rather than building names themselves.
		 */
		private static final String KEY_PREFIX="com.telsara.music.davido.Audio618953.PlaylistManager.";
		private static final String KEY_STATUS="STATUS";
		private static final String ACTION_EXPAND=KEY_PREFIX+"action.EXPAND";
		private static final String ACTION_LOAD=KEY_PREFIX+"action.LOAD";
		private static final String ACTION_SAVE=KEY_PREFIX+"action.SAVE";
		private static final String ACTION_CANCEL=KEY_PREFIX+"action.CANCEL";
		private static final String BROADCAST_PREFIX=KEY_PREFIX+"broadcast.";
		private static final String BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR";
		private static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
		private static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
		static final String EXTRA_PREFIX="com.telsara.music.davido.PlaylistManager.extra.";
		static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
		private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
		static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
		private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
		/**
		 * Equals 24 * 60 * 60 * 1000 and is the maximum age used when a load intent has no
		 * EXTRA_MAX_AGE_MILLISECS extra.
		 */
		private static final long MILLISECONDS_PER_DAY=86400000L;
		
		private LocalBroadcastManager broadcastManager;
		/**
		 * Static, so it is shared by every instance and kept between service runs; load and expand
		 * write it, while expand and save read it.
		 */
		private static Playlist currentPlaylist;
		/**
		 * These fields are volatile because onStartCommand and onDestroy change them on the main
		 * thread while onHandleIntent reads them on the worker thread.
		 */
		private volatile boolean cancelled;
		private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
		private volatile PlaylistStore loader;
		private volatile PlaylistBuilder expander;
				
		/**
		 * Create a new {@link Audio618953_PlaylistManager} instance.
		 */
		public Audio618953_PlaylistManager()
		{
			super("Audio618953_PlaylistManager");
		}
		
		/**
		 * Create an {@link Intent} for loading a playlist with this manager, accepting the stored playlist regardless
		 * of its age.
		 *
		 * @param context The {@link Context} from which to spawn the manager.
		 * @param filename The filename to load (which may or may not exist).
		 * @return The {@link Intent}.
		 */
		static Intent createLoadIntent(Context context, String filename)
		{
			Intent intent=new Intent(ACTION_LOAD, null, context, Audio618953_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// A maximum age of 0 accepts any stored playlist, because loadPlaylist checks the age
			// only when it is positive.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}
		
		/**
		 * Returns null for a stale, missing, unreadable, invalid or cancelled playlist. The last
		 * two set no status here, so the status stays LOADING from onHandleIntent.
		 */
		private Playlist loadPlaylist(final String filename, final long maxAgeMs)
		{
			Playlist playlist=null;
			
			// The store is kept in a field so that onStartCommand and onDestroy can cancel it
			// while load runs.
			loader=new PlaylistStore();

			if (loader!=null)
			{
				try
				{
					// The time is taken before loading, so the time spent reading the file does
					// not count toward the age.
					long currentDateTime=System.currentTimeMillis();
					loader.load(this, filename);
					
					if (!loader.isCancelled() && loader.state!=PlaylistStore.SaveState.INVALID)
					{
						// For example, a playlist saved 1,000 ms ago with a maximum age of
						// 86,400,000 passes, while a saved time later than now gives a negative
						// age and STALE.
						final long age=currentDateTime-loader.savedTime;

						// A positive maximum age rejects playlists that are too old or stored in the future
						if (maxAgeMs>0L && (age<0L || age>maxAgeMs))
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}

						playlist=new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				catch (final FileNotFoundException e)
				{
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			return playlist;
		}
		
		/**
		 * Attempt to read the stored {@link PlaylistStatus} from the manager's {@link SharedPreferences}.
		 *
		 * @param context The {@link ContextWrapper} to use.			
		 * @return The {@link PlaylistStatus} retrieved.
		 */
		static PlaylistStatus readStatus(ContextWrapper context)
		{
			PlaylistStatus status=PlaylistStatus.UNKNOWN;
			// The preference file name must match the one in storeStatus, or the status written
			// there is never read back.
			final SharedPreferences prefs=context.getSharedPreferences("com.telsara.music.davido.Audio618953.PlaylistManager", Context.MODE_PRIVATE);
			
			if (prefs!=null)
			{
				if (prefs.contains(KEY_STATUS))
				{
					final String statusName=prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
					// A stored name that matches no PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException.
					status=PlaylistStatus.valueOf(statusName);
				}
				else
				{
					status=PlaylistStatus.UNKNOWN;
				}
			}
			
			return status;			
		}

		/**
		 * @return The key prefix specific to this type.
		 */
		public static String getKeyPrefix()
		{
			return KEY_PREFIX;
		}

		static void setCurrentPlaylist(Playlist playlist)
		{
			currentPlaylist=playlist;
		}
		
		private void savePlaylist(Playlist playlist, String filename)
		{
			// A missing playlist or filename fails before any store is created, and the error
			// broadcast carries no playlist id.
			if (playlist==null || filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
				
				setStatus(PlaylistStatus.SAVING);

				// Kept in the loader field; onDestroy leaves this store alone while the status is
				// SAVING, so destroying the service does not mark a save as cancelled.
				loader=new PlaylistStore(playlist);
				
				if (loader==null)
					return;
				
				try
				{			
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
		
		/**
		 * The field is set before the preferences so that any broadcast sent next reports the same
		 * status name.
		 */
		private void setStatus(PlaylistStatus status)
		{
			this.status=status;
			storeStatus(KEY_STATUS, status);
		}
		
		private void broadcastSaved(final String filename)
		{
			Intent intent=new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		
		private void storeStatus(String key, PlaylistStatus status)
		{
			SharedPreferences prefs=getSharedPreferences("com.telsara.music.davido.Audio618953.PlaylistManager", Context.MODE_PRIVATE);
			
			if (prefs!=null)
			{
				SharedPreferences.Editor editor=prefs.edit();
				
				if (editor!=null)
				{
					editor.putString(key, status.name());
					// commit writes synchronously, so a readStatus call made after setStatus
					// returns sees the new value.
					editor.commit();
				}
			}
		}
		
		private void broadcastError(String filename, String playlistId)
		{
			Intent intent=new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status field holds whatever the caller set just before, such as ERROR_SAVING or
			// CANCELLED_LOADING.
			intent.putExtra(EXTRA_STATUS, status.name());
			
			if (filename!=null)
			{
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			
			if (playlistId!=null)
			{
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			
			broadcastManager.sendBroadcast(intent);
		}

		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}
		
		static boolean isExpanding(ContextWrapper context)
		{
			PlaylistStatus status=readStatus(context);
			return (status==PlaylistStatus.EXPANDING);
		}

		/**
		 * @return Whether the stored status says that a playlist is being loaded or expanded.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status=readStatus(context);
			return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
		}

		/**
		 * @return Whether the stored status says that a playlist is being saved or expanded.
		 */
		static boolean isSavingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status=readStatus(context);
			return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
		}

		@Override
		public void onCreate()
		{
			super.onCreate();

			broadcastManager=LocalBroadcastManager.getInstance(this);
		}
		
		@Override
		public void onDestroy()
		{
			// Only a pending or running load is marked cancelled, and not while a save is in
			// progress; a pending or running builder is cancelled in either case.
			if (status!=PlaylistStatus.SAVING && loader!=null && (loader.state==PlaylistStore.SaveState.PENDING || loader.state==PlaylistStore.SaveState.RUNNING))
			{
				loader.state=PlaylistStore.SaveState.CANCELLED;
			}
			
			if (expander!=null && (expander.state==PlaylistBuilder.BuilderSource.PENDING || expander.state==PlaylistBuilder.BuilderSource.RUNNING))
			{
				expander.cancel();
			}
			
			super.onDestroy();
		}
		
		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent!=null)
			{
				final String action=intent.getAction();
				
				if (ACTION_LOAD.equals(action))
				{
					setStatus(PlaylistStatus.LOADING);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// Defaults to one day when the extra is absent, while createLoadIntent always
					// puts 0 to accept any age.
					final long maxAgeMs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
					
					if (filename==null || "".equals(filename))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}

					final Playlist playlist=loadPlaylist(filename, maxAgeMs);
					
					// Any of three signals counts as cancelled: the flag set by a cancel intent, a
					// cancelled store, or a cancelled builder left from an earlier expand.
					if (cancelled ||
						    (loader!=null && loader.isCancelled()) ||
						    (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist!=null)
					{
						Intent resultIntent=new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist=playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					else
					{
						Intent resultIntent=new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the store was invalid.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					final Playlist playlist=currentPlaylist;

					if (playlist==null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}

					final String unexpandedPlaylistId=playlist.id;
					Playlist expandedPlaylist=null;
					// A missing id defaults to 0, which is not a valid resource id, so callers
					// must supply all four array ids.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set the save still
					// runs and savePlaylist rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before the build began stops here, and the error
					// carries the id of the unexpanded playlist.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist!=null)
					{
						Resources resources=getResources();
						
						if (resources!=null)
						{
							expander=new PlaylistBuilder(playlist.id, playlist.name);
							
							if (expander!=null)
							{
								final String[] expandedFiles=resources.getStringArray(filesResId);
								final String[] expandedTitles=resources.getStringArray(titlesResId);
								final String[] expandedDescriptions=resources.getStringArray(descriptionsResId);
								final String[] expandedTrackTypes=resources.getStringArray(trackTypesResId);
								
								// The playback state is copied so the expanded playlist keeps the
								// current track, position, repeat and shuffle, and plays from the
								// same folder for the same screen.
								expander.currentTrack=playlist.currentTrack;
								expander.repeatMode=playlist.repeatMode;
								expander.shuffleMode=playlist.shuffleMode;
								expander.position=playlist.position;
								expander.audioFolder=playlist.audioFolder;
								expander.activityClassName=playlist.activityClassName;
								// The four arrays are passed together, so they are expected to
								// list the same tracks in the same order.
								expandedPlaylist=expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
							}
						}
					}

					// The builder can be cancelled from the main thread during build, so this is
					// checked before its result is used.
					if (expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}
					
					if (expandedPlaylist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast, and the
						// static playlist is replaced with it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent resultIntent=new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist=expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);

						if (saveAfterExpanding)
						{
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else if (ACTION_SAVE.equals(action))
				{
					// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
					// playlist or no filename.
					setStatus(PlaylistStatus.SAVING);
					final Playlist playlist=currentPlaylist;
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action))
				{
					// Cancelling is handled in onStartCommand
				}
			}
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// This runs on the main thread when the intent arrives, not behind queued work, so it
			// can reach a running load or expand. The intent is still queued by the super call,
			// and onHandleIntent then does nothing with it.
			if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled=true;
				
				if (loader!=null)
				{
					loader.state=PlaylistStore.SaveState.CANCELLED;
				}

				if (expander!=null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}

			return super.onStartCommand(intent, flags, startId);
		}
	}
