package com.evrazo.babk.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio617636_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.example.babk.music.Audio617636.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.babk.music.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String PREFS_PLAYLISTMANAGER_NAME = "com.evrazo.babk.music.Audio617636.PlaylistManager";
	public static final String PREFS_PLAYLISTMANAGER_STATUS = "STATUS";
	private volatile boolean cancelled;
	// playlistFile : classe de conversion d'un PlaylistFile en Playlist et inversement
	private volatile Playlist.PlaylistFile playlistFile;
	// playlistExpander : classe d'expandage d'une playlist
	private volatile Playlist.PlaylistExpander playlistExpander;
	// ce broadcastManager est celui propre a l'application
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this IntentService, which stops once its queue is empty. It
	 * is shared with the rest of the application through the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	// status changes : UNKNOWN -> LOADING -> FRESH/STALE/NOT_FOUND/CANCELLED_LOADING/ERROR_LOADING
	// status can also change : EXPANDING -> EXPANDED/CANCELLED_EXPANDING/ERROR_EXPANDING, SAVING -> SAVED/ERROR_SAVING
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// action de chargement de la playlist precedemment sauvegardee (sans limite d'age)
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio617636_PlaylistManager.class);

		// ajout des extras
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check in loadPlaylist, so this load accepts a saved file of any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ====================================================================================
	// ============================ methodes PRIVEES / PROTEGEES ==========================
	// ====================================================================================

	// methode privee de chargement effectif de la playlist (+ status)
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// charge le fichier playlist de meme nom (si existe)
				long now = System.currentTimeMillis();

				playlistFile.load(this, playlistFilename);
               
				// si le chargement du playlistFile a reussi
				boolean loadCancelled = playlistFile.isCancelled();
				// A cancelled or failed load creates no playlist and sets no status, so the status
				// stays LOADING. The caller then sends either NOT_LOADED or a cancel error.
				boolean loadFailed = (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED);
              
				if (!loadCancelled && !loadFailed) {
					// verifie son timestamp: redemande si > MAX_AGE millisecs
					long delta = (now - playlistFile.timestamp);                   
					// A max age of zero or less turns the age check off, so a file of any age is
					// accepted; a timestamp later than now (negative delta) counts as stale. With
					// the default of 86400000 ms, a file saved 25 hours ago is STALE and no
					// playlist is returned.
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// la playlist est (encore) valide => cree la playlist a partir du fichier
					// en passant par la conversion File <= Playlist.PlaylistFile => Playlist
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// pas d'erreur : la playlist n'existe pas encore
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// statut de la playlistManager
	// loadStatus cherche le status dans les SharedPreferences
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// charge le status s'il a deja ete enregistre
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_PLAYLISTMANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_PLAYLISTMANAGER_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a constant of
				// PlaylistStatus.
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	// check si expand est en cours
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the stored status, which is the last value written even if the service
		// has since stopped.
		return (Audio617636_PlaylistManager.loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	// check si load est en cours ou expand en cours
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio617636_PlaylistManager.loadStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
	}

	// check si save en cours ou expand en cours
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio617636_PlaylistManager.loadStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
	}

	// sauvegarde la playlist dans le fichier donne
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		// An empty or null filename, or no playlist, goes to ERROR_SAVING with an error broadcast
		// rather than writing a file.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// conversion de la Playlist en Playlist.PlaylistFile
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					// sauvegarde du playlistFile dans le fichier playlist
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// status de la playlistManager (service de gestion/chargement/expandage)
	// Installe dans les sharedPreferences + globale
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in this instance and in SharedPreferences, so other components
		// can read it with the static checks below without binding to the service.
		this.status = status;
		saveStatus(PREFS_PLAYLISTMANAGER_STATUS, status);
	}

	// broadcast a l'UI que la playlist a ete sauvegardee
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
      
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// sauve le status dans les Shared Preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTMANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				prefsEditor.commit();
			}
		}
	}

	// broadcast d'erreur a l'UI
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast always carries the current status, which lets receivers tell
		// cancellation from failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// methode de classe : acces a la playlist en cours
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// methode de classe : ecriture de la playlist en cours
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ====================================================================================
	// ========================== methodes intentService/service ==========================
	// ====================================================================================
	// constructeur : methode obligatoire d'un intentService
	public Audio617636_PlaylistManager() {
		super("Audio617636_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// recupere le broadcastManager (a usage de l'application)
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean error = false;

		// traitement de l'intent 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// le fichier playlist a charger
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// duree de validite du fichier playlist (1 jour par defaut)
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// chargement effectif de la playlist de meme nom (si existante en local)
				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Loading counts as cancelled if the service-wide flag, the file loader or a
					// leftover expander from an earlier intent reports cancellation. The expander
					// field is not reset between intents.
					if (!cancelled &&
						(playlistFile == null ||
							!playlistFile.isCancelled()) &&
						(playlistExpander == null ||
							!playlistExpander.isCancelled())) {
						// A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed or
						// cancelled file load. The NOT_LOADED broadcast carries the status set by
						// loadPlaylist so receivers can tell these cases apart.
						if (playlist != null) {
							// creation du broadcast et demande d'installation de la playlist (BROADCAST_PLAYLIST_LOADED)
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is set before the broadcast, so a
								// receiver that reads getCurrentPlaylist sees the new playlist.
								Audio617636_PlaylistManager.setCurrentPlaylist(playlist);
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
							return;
						} else {
							// creation du broadcast de problemes de chargement (BROADCAST_PLAYLIST_NOT_LOADED)
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);

							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
							return;
						}
					// si annule : envoi de l'erreur globale
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				// si erreur : montre une erreur
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			// expansion de la playlist precedemment chargee (et sauvegarde optionnelle)
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// la playlist se base sur celle precedemment chargee en memoire ...
				// ... mais se regenere a partir des tableaux de ressources du projet
				Playlist baseOnPlaylist = Audio617636_PlaylistManager.getCurrentPlaylist();
				if (baseOnPlaylist != null) {
					// id de la playlist a expandre
					String playlistId = baseOnPlaylist.id;
					// identifiants des tableaux de ressources (fichiers, titres, descriptions, types de pistes)
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTracktypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// fichier playlist qui contiendra la playlist agrandie : si vide : ne sauvegarde pas la playlist
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// decide de sauvegarder la playlist sur disque (true) apres l'expansion
					boolean savePlaylist = (!"".equals(playlistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					// recupere les tableaux de ressources de la langue courante (crees a partir du
					// tableau XML dans le repertoire resources values (values-XXX)
					Playlist playlist = null;
					// si cancel
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseOnPlaylist.id);
						return;
					// expansion de la playlist
					} else {
						playlist = null;
						if (baseOnPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(baseOnPlaylist.id, baseOnPlaylist.folder);
								if (playlistExpander != null) {
									// nouveaux tableaux de Strings contenant les fichiers, les titres, etc...
									String[] files = resources.getStringArray(playlistFilesResId);
									String[] titles = resources.getStringArray(playlistTitlesResId);
									String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
									String[] trackTypes = resources.getStringArray(playlistTracktypeResId);
									// recopie les proprietes de la playlist de base
									playlistExpander.baseUrl = baseOnPlaylist.baseUrl;
									playlistExpander.directory = baseOnPlaylist.directory;
									playlistExpander.name = baseOnPlaylist.name;
									playlistExpander.parent = baseOnPlaylist.parent;
									// expansion a partir des tableaux puis conversion en playlist en memoire
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					// si cancel
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static current playlist
								// before the broadcast and before the optional save.
								Audio617636_PlaylistManager.setCurrentPlaylist(playlist);
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}
							// sauve la playlist expandee (si demandee)
							if (savePlaylist) {
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no playlist loaded in memory there is nothing to expand, which ends in
					// ERROR_EXPANDING with no file or playlist id.
					error = true;
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is SAVING before savePlaylist checks its arguments, so bad input
				// still ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio617636_PlaylistManager.getCurrentPlaylist(), playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// le CANCEL est deja traite dans onStartCommand
			}
		}
	}

	// ici on intercepte le CANCEL (cancellable playlist)
	// avant qu'il ne soit mis en file d'attente pour onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// traitement de l'intent 
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, before it joins the queue.
			// onHandleIntent runs one intent at a time, so a cancel queued behind a long load
			// would arrive too late. The fields are volatile so the worker thread sees these
			// writes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to the superclass and reaches onHandleIntent, where it has no
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}

	// a effectuer sur les composants (final stage)
	@Override
	public void onDestroy(){  
		// stoppe l'execution du chargement (ou expansion) playlist si en cours
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// The expander is cancelled only while it is pending or running; a finished expander keeps
		// its state.
		if (playlistExpander != null && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	// la methode onBind par defaut retourne null : ne fait RIEN
}
