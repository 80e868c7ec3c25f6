/*
 * Shows a radio playlist screen that lists tracks, plays them through a bound AudioService and
 * mirrors that service's playback in a bottom control bar. Playback is requested by sending start
 * intents to the service. LocalBroadcastManager receivers, registered in onStart and removed in
 * onStop, carry state, position and title changes back into the views. The playlist is either
 * built directly from string-array resources or, when expandable, loaded, expanded and saved
 * through Radio84264_PlaylistManager, whose broadcasts replace the local playlist and resync the
 * service's copy. Long-press actions set system sounds after a permission chain, fetch track
 * metadata behind a progress dialog and a details dialog, share text, and manage cached downloads.
 */
package com.dorvarel.quranahmedalajmi;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Activity that lists the radio playlist and drives AudioService with start intents while bound to
 * it. The local playlist and the service's playlist are matched by id (isSame). State
 * broadcasts, the transport controls and the progress display only apply while the service holds a
 * playlist with this id.
 */
public class Radio84264 extends AndromoActivity
        implements View.OnClickListener, TrackViewHolder.OnTrackClickListener, TrackViewHolder.OnTrackMenuListener {

    /**
     * Supplies the layout for the base activity. onCreate calls methods on the recycler from
     * audio_main without a null check, so the layout must contain it.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Static, so every instance of this activity shares it. isToolbarEnabled reports it, and no
     * code here changes it from true.
     */
    private static boolean enabled = true;
    /**
     * A single checker shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return enabled;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// ===============================================================================================================
	// colors
	// ===============================================================================================================

	int themeColor = -1;
	/**
	 * Set from the toolbar swatch and used only as the control bar's background color.
	 */
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Chooses the accent that tints the play, pause and stop icons and colors the title and
	 * elapsed-time text. A value of -1 means the accent is derived from the toolbar theme's
	 * primary color; any other value is used as given. The secondary color starts as the accent
	 * and is recomputed from the primary color whenever the toolbar theme resolves. Views that are
	 * missing from the inflated control bar are skipped, so this can run before or after the bar
	 * exists.
	 */
	private void applyThemeColor(int color) {
		// With -1 and an unresolved toolbar theme (resolve returns 0), accentColor keeps whatever
		// value it already had, initially its field default.
		if (color == -1) {
			int theme_id = ThemeColors.resolveThemeResId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				int main = ThemeColors.getPrimaryColor(this, theme_id);
				accentColor = ThemeColors.getAccentColor(main);
			}
		} else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		int theme_id = ThemeColors.resolveThemeResId(this, R.attr.toolbar_theme);
		if (theme_id != 0) {

			int main = ThemeColors.getPrimaryColor(this, theme_id);
			secondaryColor = ThemeColors.getSecondaryColor(main, accentColor);
		}
		// Each lookup is null-checked because these views live in the control bar inflated from a
		// ViewStub in onCreate, and a lookup that misses returns null.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called by the base activity once swatch colors are known. A primary of -1 leaves the control
	 * bar background unchanged. The accent is passed through as is, so an accent of -1 falls back
	 * to the theme-derived accent inside applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}
	
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and list position carried across the
     * permission round trips; -1 in either field means nothing is pending. saveTrackToFile and
     * requestWriteSettingsPermission set them, and every dialog exit and result callback either
     * consumes or clears them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced wholesale when the playlist manager
     * broadcasts a load or an expansion. It can become the very object the service holds when
     * onServiceConnected adopts the service's copy of the same playlist.
     */
    private Playlist playlist;

	// ===============================================================================================================
	// track info
	// ===============================================================================================================

    private MetadataTask trackInfoTask;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Builds the long-press menu for one row. The row position becomes each entry's item id, and
	 * the group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info), which onContextItemSelected decodes. An invalid position produces no entries and no
	 * header.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

			if (item != null) {
	            menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the feature flag and a phone radio, the same condition
			// setRingtoneFromItem enforces for TYPE_RINGTONE.
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Dispatches on group id and treats the item id as the playlist position. An item id of -1 and
	 * unknown groups go to the base class. Every group handled here returns true, even when its
	 * preconditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		int itemId = mi.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(mi);
		}

		int groupId = mi.getGroupId();

        switch (groupId) {
            case 1: /* ringtone */
                if (ringtoneEnabled) {
					// On API 23 and later, changing system sounds needs the write-settings grant.
					// Without it, the settings screen is offered first, and the same code and
					// position resume from onActivityResult.
					if (canWriteSettings()) {
                        saveTrackToFile(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
                }
                break;
            case 2: /* notification sound */
				if (notificationEnabled) {
					if (canWriteSettings()) {
                        saveTrackToFile(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
                break;
            case 3: /* alarm sound */
				if (alarmEnabled) {
					if (canWriteSettings()) {
                        saveTrackToFile(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
                break;
            case 4: /* share */
                if (shareEnabled) {
					// The share intent stays null when there is no playlist or no item, so only
					// the error toast appears in those cases.
					Intent myIntent = null;
                    if (playlist == null) {
						int reply = R.string.error_no_playlist;
						Toast.makeText(this, reply, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem item = playlist.getItem(itemId);
						if (item == null) {
							int reply = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, reply, Toast.LENGTH_LONG).show();
                        } else {
							String replyMessage = buildNowPlayingText(item);
							if (replyMessage.length() == 0) {
								replyMessage = getString(R.string.listening_to,
									ShareLink.text(this, themeColor));
							}
							// Plain text through ACTION_SEND lets the user choose any app that
							// accepts shared text.
							myIntent = new Intent(Intent.ACTION_SEND);
							myIntent.setType("text/plain");
							myIntent.putExtra(Intent.EXTRA_TEXT, replyMessage);
						}
                    }
					if (myIntent != null) {
						startActivity(myIntent);
					}
                }
                break;
            case 6: /* track info */
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
						// The item is parked in pendingItem because showDialog(3) runs
						// onPrepareDialog, which reads it to start the metadata lookup.
						pendingItem = item;
						showDialog(3);
					}
				}
                break;
            // Download and play. Builds a PendingIntent that starts AudioService on this track,
            // with player type 3, the playlist id, the manager's preferences prefix, the title and
            // a nested load PendingIntent. It hands that to the cache service with autoplay on,
            // either through the bound service or as a DOWNLOAD start intent. Live streams and
            // non-downloadable items are skipped.
            case 11: /* Download and play */
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

						// Each PendingIntent gets a fresh code from RequestCodes. With flags 0, a
						// PendingIntent matching an existing one would be returned unchanged
						// rather than updated.
						int nextRequestCode = RequestCodes.next();

						Playlist sourcePlaylist = playlist;
						String itemTitle = item.title;
						Intent playIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 3);
						if (sourcePlaylist != null) {
							playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYLIST_ID",
								sourcePlaylist.id);
						}
						playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYLIST_MANAGER_PREFIX",
								Radio84264_PlaylistManager.getPreferencesPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TITLE", itemTitle);
						}

						// The load intent for Radio84264_playlist.json travels inside the play
						// intent as a PendingIntent extra.
						Intent loadIntent = Radio84264_PlaylistManager
								.createLoadIntent(this, "Radio84264_playlist.json");
						PendingIntent loadPi = PendingIntent.getService(
								this, RequestCodes.next(),
								loadIntent,
								0);
						playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYLIST_LOAD_INTENT",
								loadPi);
						PendingIntent pi = PendingIntent.getService(
								this, nextRequestCode,
								playIntent,
								0);
						if (pi != null) {
							// The bound cache service is called directly; otherwise the same
							// request goes out as a start intent, which works without a binding.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
									item.uri,
									false,
									true,
									pi);
							} else {
								Intent i = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								i.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI",
									item.uri);
								i.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", true);
								i.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT", pi);
								startService(i);
							}

							getShowEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
                break;
            // Cache only: queues a download without autoplay, on the bound cache service or
            // through a DOWNLOAD start intent. Live streams and non-downloadable items are
            // ignored.
            case 12: /* Cache this item */
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI",
                                    item.uri);
                            i.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.download(
                                    item.uri, false);
                        }
					}
				}
                break;
            case 13: /* Cancel -- download */
				// Cancelling is only possible through the bound cache service; without a binding
				// nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(
								item.uri);
					}
				}
                break;
            // Both play groups start the track through playTrackAt, which also selects it in the
            // local playlist.
            case 14: /* play */
            case 15: /* play */
				playTrackAt(itemId);

                getShowEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: /* pause */
				// Pause acts only when the service holds a playlist with this id and the chosen
				// row is its current track. For any other row, no intent is sent.
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSame(servicePlaylist);
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
						startService(intent);
					}
				}
                break;
            case 17: /* Stop */
				// Stop follows the same rule as pause: the service must hold this playlist and the
				// row must be the current track.
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSame(servicePlaylist);
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
						startService(intent);
					}
				}
                break;
            case 18: /* Reset */
				// Reset has two effects. It rewinds the service to 0 only when the row is the
				// current track of this playlist. In every case it clears the saved progress for
				// the row's uri when the cache service is bound. The list is redrawn only if one
				// of these changed something.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSame(servicePlaylist);
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(itemId), 0);
							changed = true;
						}
					}
					if (changed) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
                break;
            case 19: /* un-cache */
				// Deletes the cached file for the item, directly on the bound service or through a
				// DELETE start intent.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
							i.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", item.uri);
							startService(i);
						} else {
                            audioCacheService.deleteCachedFile(item.uri);
						}
					}
				}
                break;
            default:
                return super.onContextItemSelected(mi);
        }

        return true;
    }

    /**
     * Row tap from TrackViewHolder. A negative position, such as RecyclerView.NO_POSITION (-1), is
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {

        if (position < 0) return;

        playTrackAt(position);

        getShowEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Formats the share line. It starts with the title, then adds whichever of artist, album and
     * year exist, comma-separated in parentheses, then the uri when the item allows sharing it.
     * Example: title A, album B, year 1999 and no artist give "A (B, 1999)". Without a title it
     * uses the bare uri, and the uri is not appended a second time. A null item gives an empty
     * base. The result always passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {

        String baseText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    baseText += title + " (";
                    if (haveArtist) {
                        baseText += artist;
                        if (haveAlbum) {
                            baseText += ", " + album;
                            if (haveYear) {
                                baseText += ", " + year;
                            }
                        } else if (haveYear) {
                            baseText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        baseText += album;
                        if (haveYear) {
                            baseText += ", " + year;
                        }
                    } else if (haveYear) {
                        baseText += year;
                    }
                    baseText += ")";
                } else {
                    baseText = title;
                }
                if (item.shouldShareUri()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }
                    baseText += item.uri;
                }
            } else {
                // A titleless item whose uri is null or empty leaves the base text empty.
                String trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    baseText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, baseText);
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, valid position, not a live
     * stream, telephony for ringtones. Each failure ends in a long toast with no service start.
     * When all pass, the work is delegated to SetRingtoneService, which receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            String reply = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, reply, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            int reply = R.string.error_no_playlist;
            Toast.makeText(this, reply, Toast.LENGTH_LONG).show();
        } else {
            // A position that isValidIndex rejects becomes a null item and produces the
            // could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                int reply = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, reply, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                String reply = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, reply, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorvarel.quranahmedalajmi.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dorvarel.quranahmedalajmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorvarel.quranahmedalajmi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setRingtoneFromItem receives. Request code
     * 3 must be translated to TYPE_ALARM before it reaches here, or this throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE, as
     * on Wi-Fi-only devices, hides or refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (telManager == null) return true;
        return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Below that there is no runtime grant
     * to check, so the method reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Any storage state other than MEDIA_MOUNTED, including read-only mounts, counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Records the pending action before anything else, because the permission callbacks read it
     * back. Without WRITE_EXTERNAL_STORAGE it asks for it and returns. It first shows a rationale
     * dialog when the system says one should be shown. onRequestPermissionsResult then resumes
     * with the same request code. Request codes 1, 2 and 3 map to the ringtone, notification and
     * alarm types.
     */
    private void saveTrackToFile(int requestCode, int position) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the permissionRequestCode field rather than the
                                // method parameter. The code later returned to
                                // onRequestPermissionsResult is whatever the field holds when OK
                                // is tapped.
                                ActivityCompat.requestPermissions(Radio84264.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is needed, so the system permission prompt appears directly; the
                // answer arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }

        // Storage is already granted, so the code maps straight to a RingtoneManager type. Codes
        // other than 1 to 3 do nothing.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after a direct run so a later onActivityResult cannot replay the same action.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. Back presses and
     * outside taps reach the cancel listener, so every way out of the dialog either proceeds or
     * clears the pending state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action and explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50. onActivityResult then rechecks canWrite
     * and, if it is granted, resumes through saveTrackToFile, which may in turn ask for storage
     * permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri opens the settings screen on this app's own toggle
                        // rather than on a list of apps.
                        intent.setData(Uri.parse("package:com.dorvarel.quranahmedalajmi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Resumes the action whose code was passed to requestPermissions, using the saved position. An
     * empty grantResults counts as denied. The pending fields are cleared for every code,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request started from requestWriteSettingsPermission
        if (requestCode == 50) {
            // The result code is not consulted; the current permission state alone decides whether
            // the saved action resumes.
            if (canWriteSettings()) {
                // Both fields must still be set. If a cancel in the meantime reset them to -1,
                // nothing resumes.
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    saveTrackToFile(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from the metadata callbacks. The dialog work is posted to handler, so it runs on the
     * main thread whatever thread the callback used. It closes the progress dialog, fills the
     * trackInfo fields from the item and the parsed metadata, and shows dialog 2, whose
     * onPrepareDialog copies them into the views.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Metadata that is null or equal (by ==) to TrackMetadata.empty() shows only
                    // the item title, and the stream status text stays empty, which hides that
                    // section.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lf = System.getProperty("line.separator");
                        String infoTitle = info.getTitle();
                        // Example: item title "Station" with stream title "Song" becomes
                        // "Station", two line separators, then "Song". An empty stream title
                        // leaves just "Station".
                        trackInfoTitle = (infoTitle.length() > 0)
                                ? item.title + lf + lf + infoTitle : item.title;
                        // A nonzero status reads as online. The five status lines are joined with
                        // the platform line separator.
                        String onlineStr = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        String currStr = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakStr = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxStr = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate,
                                info.bitrate);

                        shoutcast = onlineStr + lf + currStr + lf + peakStr
                                + lf + maxStr + lf + bitrateStr;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, year and album are reset to empty on every fresh lookup, which hides
                    // those sections in dialog 2.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top. Only an instance-state restore brings
                    // back an earlier scroll offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog, which runs inside showDialog,
                    // fills the views only when this flag is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroll view. It is saved with instance state and
     * reapplied after dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be shown. It is cleared by that dialog's OK and cancel listeners
     * and carried across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text for dialog 2, set by showTrackInfo and restored in onCreate. A null or empty value
     * hides its section, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in flight. It is parcelled into
     * instance state, so a recreated activity treats the lookup as still pending.
     */
    AudioItem pendingItem;
    volatile String lastHtml;

    /**
     * True only for a non-null string that differs from lastHtml. While lastHtml is null, every
     * non-null string counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

	// ===============================================================================================================
	// menu
	// ===============================================================================================================

    private static String getShowEvent() {
        // Produces the fixed event name "radio_event" by lowercasing the type and adding the
        // suffix.
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84264_activity_title);
    }

    /**
     * Inflates the options menu. Share is either pinned to the toolbar with its icon or removed.
     * Refresh is kept only when refreshNeeded is true. The refresh item is remembered so
     * showRefreshAction can expand it later, and a spinner requested before the menu existed is
     * replayed here through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu and supplies the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the menu is built, and null when refresh was removed; show and hide both check
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested while refreshMenuItem did not exist yet.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the menu.
     */
    private boolean refreshNeeded;

    /**
     * Repeat items count as handled only when a playlist exists. The shuffle items change the mode
     * but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.PlayMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String message;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlayMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                // Without a bound service the stop request is dropped, but the item still counts
                // as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast, whatever is playing.
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first because the expanded playlist arrives through
                // refreshPlaylistAdapter, which scrolls back to the saved row.
                saveScrollPosition();
                expandPlaylist();

                getShowEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current uri when that is allowed; this applies whenever the service has any
                // current track. Otherwise the text is built from the local current item. If both
                // give nothing, a line around ShareLink's text is shared.
                String nowListeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowListeningText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (nowListeningText.length() > 0) {
                            nowListeningText += " ";
                        }
                        nowListeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowListeningText = buildNowPlayingText(currentItem);
                }
                if (nowListeningText.length() == 0) {
                    String linkText = ShareLink.text(this, themeColor);
                    nowListeningText = getString(R.string.listening_to, linkText);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service, then the local playlist, then the preferences file. The
     * preference is written with commit, which returns only after the write finishes. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike repeat mode, shuffle is written straight into the service's playlist object rather
     * than through a service method. Both the local and the service playlist get the new mode when
     * they exist.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.playMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	// ===============================================================================================================
	// preferences
	// ===============================================================================================================

    private static final String PREF_PLAYLIST_MANAGER_PREFS_FILE = "com.dorvarel.quranahmedalajmi.AudioActivity";
    /**
     * Keys in the named playlist preferences file. The mode keys hold enum names, so they can be
     * turned back into values with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * listIndex, currentTrack and playerState are stored in the activity's own getPreferences
     * file, not in the named file above.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Named file in private mode; both mode setters write here.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences(PREF_PLAYLIST_MANAGER_PREFS_FILE,
                Context.MODE_PRIVATE);
    }

	// ===============================================================================================================
	// starting
	// ===============================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the three local receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84264_activity_title);

		ViewStub main_stub_bottom = (ViewStub)findViewById(R.id.music_controls);
		if (main_stub_bottom != null) {
			main_stub_bottom.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from radio_controls instead of taking one from the
			// stub.
			main_stub_bottom.setInflatedId(View.NO_ID);
			View main_view_bottom = main_stub_bottom.inflate();
			if (main_view_bottom == null) {
				main_stub_bottom.setVisibility(View.GONE);
			}
		}

        // The buttons are wired to this activity's onClick. The null checks reuse an earlier
        // lookup when there was one.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not alter the list view's own
        // dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is still -1 here unless set elsewhere, so ShareLink's default color fills it.
        if (themeColor == -1) {
            themeColor = ShareLink.defaultColor(this);
        }

		boolean gettingTrackInfo;
		// Restores the track-info state and the status line. A parcelled pendingItem means a
		// lookup was in flight, which also counts as getting track info and later forces a max age
		// of 0 for loadPlaylist.
		if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

        // AutoPlayTrack in the launch intent names a track to start once the playlist and the
        // service are both ready; -1 means none.
        Intent intent = getIntent();
		if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new load starts here. The expandable
        // flags are recomputed only without saved state, and a running expansion shows the
        // spinner.
        if (Radio84264_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio84264_track_types,
                        R.array.Radio84264_track_files);
            }
            if (Radio84264_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {

            // Expandable playlists arrive asynchronously from the manager as PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcasts. Fixed ones are built right here from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio84264_track_types,
                    R.array.Radio84264_track_files);

			if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day when no track info dialog or lookup was in progress;
                // otherwise it is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                    DateUtils.DAY_IN_MILLIS : 0L);
			} else {

                // Built synchronously with automatic advance, repeat off, the current play mode
                // and this activity's class name, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio84264/radio_playlist_2";
                expander.addTracks(this,
                        R.array.Radio84264_track_files,
                        R.array.Radio84264_track_titles,
                        R.array.Radio84264_track_descriptions,
                        R.array.Radio84264_track_types);
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.playMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout smart_local_content_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, smart_local_content_layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme-derived accent now; onToolbarSwatchReady may replace it later with
        // swatch colors.
        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    /**
     * Reset to -1 once refreshPlaylistAdapter or onServiceConnected acts on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0, consumed by the same two places as autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * True when Radio84264_PlaylistManager owns the playlist. It drives loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

	/**
	 * Creates the managed dialogs: 2 shows track details from trackInfoView, and 3 is the
	 * indeterminate progress shown while metadata loads. Their contents are set in
	 * onPrepareDialog, which runs on every showDialog. removeDialog(3) discards the cached
	 * instance, so the next showDialog(3) creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder aBuilder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
                        ;

                dialog = aBuilder.create();

			}	break;

			case 3: {

                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling dialog 3 stops the running task. Without a task, the cancel
						// leaves pendingItem untouched.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});

                dialog = pd;

            }   break;
			default: {

                dialog = super.onCreateDialog(id);

            }   break;
		}

		return dialog;
	}

	/**
	 * For dialog 2, copies the saved text fields into trackInfoView and hides the heading, divider
	 * and text of each empty field. For dialog 3, starts the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {

                // Nothing is refreshed unless showingTrackInfo is set, so a dialog 2 shown without
                // it keeps whatever contents it had.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // description. An immediate scrollTo could be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }

			}	break;
			case 3: {

				// Live streams fetch stream metadata only when their uri differs from lastHtml.
				// Other items read tags from an asset or a file. Without a pending item, dialog 3
				// closes with an error toast.
				if (pendingItem != null) {
					AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {

						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							// setItem gives the callback its own reference to the item,
							// independent of later changes to pendingItem.
							TrackInfoCallback callback = new TrackInfoCallback() {

								private AudioItem item;

								TrackInfoCallback setItem(AudioItem item) {
									this.item = item;
									return this;
								}

								@Override
								public void runOnSuccess(String extracted) {
									// Success and failure both end in showTrackInfo, so a failed
									// stream fetch still opens dialog 2, with empty metadata.
									showTrackInfo(item, TrackMetadata.parse(extracted));
								}

								@Override
								public void runOnFailure() {
									trackInfoTask = null;
									pendingItem = null;

									showTrackInfo(item, TrackMetadata.empty());
								}

								@Override
								public void runOnCancelled() {
									trackInfoTask = null;
									pendingItem = null;

									removeDialog(3);
								}

								@Override
								protected int getSuccessResource() {
									return R.string.unable_to_parse_track_info_html;
								}

							}.setItem(item);

                            // The task is stored before execute so that cancelling dialog 3 can
                            // reach it.
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
							task.execute(item.uri);
						} else {

							// A uri equal to lastHtml skips the fetch; dialog 2 shows just the
							// title and description.
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {

						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {

							private AudioItem item;

							TrackInfoCallback setItem(AudioItem item) {
								this.item = item;
								return this;
							}

							@Override
							public void runOnSuccess(String extracted) {
								TrackMetadata info = TrackMetadata.parse(
										extracted);
								showTrackInfo(item, info);
							}

							// Unlike the stream case, a failed tag read closes the progress dialog
							// and shows an error toast instead of dialog 2.
							@Override
							public void runOnFailure() {
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {

											removeDialog(3);

											String reply = getString(R.string.get_track_info_request_error, "");
											Toast.makeText(Radio84264.this, reply, Toast.LENGTH_LONG).show();
										}
									});
								}
							}

							@Override
							public void runOnCancelled() {
								trackInfoTask = null;
								pendingItem = null;

								removeDialog(3);
							}

							@Override
							protected int getSuccessResource() {
								return R.string.unable_to_parse_track_info_html;
							}
						}.setItem(item);

						// Assets open by path inside the playlist folder, or by bare name when the
						// folder is null or empty. Example: folder "radio" and uri "a.mp3" open
						// "radio/a.mp3".
						if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
							try {
                                final String assetName = item.uri;
                                String dirname = playlist.folder;

                                final String pathname =
                                    (dirname != null && !"".equals(dirname)) ?
                                        (dirname + "/" + assetName)
                                        : assetName;

                                // openFd throws IOException for a missing or compressed asset.
                                // That path clears the lookup state and reports it like a failed
                                // read.
                                final AssetFileDescriptor assetFd = getAssets().openFd(pathname);
                                task.execute(assetFd);
                            } catch (IOException e) {
							    e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            removeDialog(3);

                                            String reply = getString(R.string.get_track_info_request_error, "");
                                            Toast.makeText(Radio84264.this, reply, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
						} else {

                            // Any item that is not an asset passes its uri to FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);

								Toast.makeText(Radio84264.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}	break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Saves everything onCreate restores: the in-flight item, dialog 2's texts and scroll offset,
     * the refresh flags and the status line. The scroll offset is re-read from the live view only
     * while dialog 2 is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Repeats the content ad load from onCreate when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout smart_local_content_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, smart_local_content_layout);
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Empty messages are dropped. The toast is created lazily with empty text and then given each
     * message.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onPause() {

        // The scroll row, current track and player state are saved on every pause, so
        // restoreScrollPosition can reopen at the same row.
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED triggers a fresh expansion, SAVED triggers a reload with a
     * one-day max age, and any other status does nothing. AdHelper.reset runs first whenever the
     * playlist is expandable.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            LoadStatus result = Radio84264_PlaylistManager.getStatus(this);
			if (result == LoadStatus.EXPANDED) {
	            expandPlaylist();
			} else if (result == LoadStatus.SAVED) {
			    loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onStart() {

        super.onStart();

        // Binds to AudioService at most once per start: bindRequested blocks a second bind while
        // one is outstanding. Then each of the three receivers is registered if it is not already.
        // updateProgressDisplay refreshes at once only if the service is already connected;
        // otherwise onServiceConnected does it.
        playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

            // bindService hands this intent to the service's onBind, not to onStartCommand, so it
            // binds without issuing a start command.
            Intent intent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranahmedalajmi.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.quranahmedalajmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.quranahmedalajmi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.quranahmedalajmi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.quranahmedalajmi.broadcast.ERROR");
            // An intent with categories matches only filters that list all of them, so
            // CATEGORY_DEFAULT is added to accept broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranahmedalajmi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.quranahmedalajmi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		updateProgressDisplay();
    }

    /**
     * Refreshes the title, elapsed time and play or pause button only while the service holds this
     * playlist. During playback it schedules progressUpdater one second later, and the updater
     * keeps rescheduling itself. A position of -1 shows 0:00. The title is re-fetched only when
     * trackTitleView is null, which onStop and playTrackAt arrange.
     */
    private void updateProgressDisplay() {
        if (audioService == null || !isPlaylistPlaying()) return;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
			int currentTime = audioService.getCurrentPosition();
			if (currentTime != -1) {
				setCurrentTimeText(FormatUtils.formatMillis(currentTime));
			} else {
                setCurrentTimeText("0:00");
            }
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onStop() {

        super.onStop();

		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio84264_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache sync task so it does not finish against a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinds once a bind was asked for, connected or not. Clearing bindRequested lets the
		// next onStart bind again.
		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Restarted by the audio connection when the player is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping these references makes the next start look the views up again and refresh the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred request for it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A lookup still running at destruction is cancelled. The service reference is dropped;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

		audioService = null;

        super.onDestroy();
    }

    /**
     * Whether the parent screen is reachable is decided by the shared checker with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent activities, read from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * shareEnabled gates the share entry in the long-press menu; showShareAction gates the toolbar
	 * share action.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// ===============================================================================================================
	// music controls
	// ===============================================================================================================

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;

	/**
	 * While these are false, the ringtone, notification and alarm entries are not added to the
	 * long-press menu, and onContextItemSelected also ignores those groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * Starts the manager's LOAD action for Radio84264_playlist.json, with maxAge as
	 * MAX_AGE_MILLISECS. The outcome comes back to PlaylistManagerReceiver, where NOT_LOADED
	 * triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.action.LOAD",
				null, this, Radio84264_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME",
				"Radio84264_playlist.json");
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before SAVE is
     * started, so it is in place when the service handles the action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.action.SAVE",
                null, this, Radio84264_PlaylistManager.class);
        intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME",
                "Radio84264_playlist.json");

        Radio84264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying the name and modes. It
     * then starts EXPAND with the resource array ids and asks for a save afterwards. The spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {

		Intent intent = new Intent("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio84264_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio84264/radio_playlist_2";
		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.playMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();
		Radio84264_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio84264_track_files);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio84264_track_titles);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio84264_track_descriptions);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio84264_track_types);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME",
			"Radio84264_playlist.json");
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use; otherwise it swaps the adapter's playlist. Then it
     * restores the saved scroll row. With the service connected, it also handles autoplay: the
     * requested track, or track 0 when autoPlayPending, starts only when the service is stopped,
     * or paused on another playlist, so active playback is never interrupted. Both requests are
     * cleared whether or not a track started.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both click and menu listener for the rows. The
            // cache service may still be null at this point.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServiceIsOurPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !audioServiceIsOurPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean audioServiceIsOurPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !audioServiceIsOurPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the saved first visible row, or row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex =
                    prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). The
     * playlist's state name and current index are stored alongside it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        AudioService.State playerState = playlist.state;
                        editor.putString(PREF_PLAYER_STATE, playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Transport buttons. Play gives the service the local playlist and plays its current index, or
     * 0 without a playlist. Prev and next go to the service while it holds this playlist;
     * otherwise they only move the local selection and redraw the list. Shuffle toggles SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int resid = view.getId();

        if (resid == R.id.play) {
            // Without a connected service the tap is ignored, for play, pause and stop alike.
            if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
				intent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 3);
                startService(intent);

                getShowEvent();
                getActivityTitleForAnalytics();
            }
        } else if (resid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resid == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (resid == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (resid == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {

                setPlaylistMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {

                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (resid == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF, so the next mode is ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Checks the local playlist first, then the service, and falls back to SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode mode;
        if (playlist != null) {
            mode = playlist.playMode;
        } else if (audioService != null) {
            mode = audioService.getPlayMode();
        } else {
            mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * True when the service holds a playlist with this id, whether it is playing, paused or
     * stopped. Receivers and display updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Pause is visible only while playing and the service holds this playlist; otherwise play is
     * visible. When both buttons exist, exactly one of them shows after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text put in the title line. It is saved to instance state and compared with no_track to
     * decide whether a stop clears it.
     */
    private String statusText;

    private void setCurrentTimeText(String timeString) {
        // Looked up once and kept. If the view is missing, the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String message) {
        // Set even when no title view exists, so the text survives to be saved and restored.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Selects the index in the local playlist. If the adapter has an item there and the service is
     * connected, the service gets this playlist and a play intent for that index. trackTitleView
     * is reset so the next progress update rereads the title. If the service is not bound, it
     * binds again with the same intent; otherwise the display refreshes immediately.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
				bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady is
     * set, so onCreateOptionsMenu expands it once the item appears.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Title view found lazily; setting it to null forces a fresh title in updateProgressDisplay.
     */
    private TextView trackTitleView;

    /**
     * Set on connection, and cleared on disconnection and in onStop.
     */
    private boolean serviceBound = false;

	/**
	 * Set when bindService is called. It prevents a second bind from onStart and tells onStop to
	 * unbind.
	 */
	private boolean bindRequested = false;

    /**
     * Gives the service a newly loaded playlist while keeping its current track. A service with no
     * playlist gets the new one directly. If the service holds a different playlist (another id),
     * nothing changes. If it holds the same playlist but not identical to the local one, the
     * current index comes from the service, or is found again in the new playlist. The new
     * playlist then takes over the service state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInit();
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its playlist item there is the
                    // service's current item. Otherwise the item is searched for, first as an item
                    // and then by uri. Example: the service plays uri X at index 4, but the
                    // reloaded list has X at 6, so the index becomes 6.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that finds nothing (-1) leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps a cached file name to a path through the cache service and checks that the file exists.
     * Returns false when the service is unbound or the name is empty.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reacts to the service's local broadcasts only while it holds this playlist. STATE_CHANGED
     * updates the buttons, time text and blinking paused clock, then redraws the list so row
     * states follow. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("com.dorvarel.quranahmedalajmi.broadcast.STATE_CHANGED".equals(action)) {

                String sState = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.STATE");
                // The extra must be a State name; valueOf throws for null or unknown values.
                AudioService.State state =
                        AudioService.State.valueOf(sState);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets the time to 0:00 before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink timer, which toggles the time's visibility. Every
                    // other state stops it and forces the time visible, so it is not left hidden
                    // mid-blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar is optional; the time text is updated from the same position either
                // way.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                }
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String message = intent.getStringExtra(
                        "com.dorvarel.quranahmedalajmi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text blanks the
                // title unless the title shows no_track, matching the Stopped state handling.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorvarel.quranahmedalajmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvarel.quranahmedalajmi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Applies playlists produced by the manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat off and the current play mode, sync it into the service and
     * refresh the list. LOADED also saves it back and restores the progress display and blinking;
     * EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, because isSame must compare against
                // the old one. The service then gets the new playlist if it had none or held the
                // old one.
                boolean needsRefresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the play mode of the previous playlist carries
                // over to the new one.
                Playlist.PlayMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio84264_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (needsRefresh) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

                    updateProgressDisplay();
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getState() ==
									AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
                }
            } else if ("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean needsRefresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio84264_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (needsRefresh) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws for a status name LoadStatus does not define.
                    LoadStatus status = LoadStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection, stores the service and reconciles playlists. A non-empty service playlist
     * with this id is adopted, so both sides share one object. An empty or unset service receives
     * this playlist. A different non-empty playlist in the service is left alone. Any autoplay
     * request then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService)
                    ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            updateProgressDisplay();

            // Restarts the blinking clock, which onStop halted, when the service is paused on this
            // playlist.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
					blinkTimer.start();
				}
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSame(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
						audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistAdapter, autoplay here runs whatever state the service is
                // in.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

    /**
     * On connection, keeps the cache service, selects audio_cache.dat as its current file and
     * calls mergeAndDelete with Radio84264_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio84264_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adapterSource = null;
		}
	};

	private CacheServiceApi adapterSource;

    private SeekBar seekBar;

    private TextView currentTimeView;

	/**
	 * Each tick flips currentTimeView between visible and invisible; timeBlinkOn holds the state
	 * the next tick applies.
	 */
	private BlinkTimer blinkTimer
		= new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (timeBlinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});
    private boolean timeBlinkOn = false;

    /**
     * While the service plays, reads its position once a second, updating the seek bar when
     * present and always the time text. It reschedules itself only while isPlaying is true, so the
     * chain ends on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime =
                            audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(FormatUtils.formatMillis(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime =
                            audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(FormatUtils.formatMillis(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during field initialization on the activity's main thread, so posted work runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute.
         */
        Radio84264 activity;

        /**
         * Runs on a worker thread and walks the items until done or cancelled. For cached items it
         * drops the flag when the file or storage is gone, marks DOWNLOADED entries with a present
         * file as flagged (otherwise resets them to NONE), resumes QUEUED downloads when allowed,
         * and stops stale PLAYING or STREAMING rows. With the service connected it also sets the
         * current item to STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = StorageUtil.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // For another playlist's playback, AudioItem.empty() stands in as the current
                    // item, so no row counts as current.
                    AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a flagged item whose file was deleted is unflagged and
                                // counts as a change. A flagged item whose file is present is left
                                // as it is.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // QUEUED items are downloaded again only when NetworkUtil allows
                                // it, and never for live streams.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!ourPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (ourPlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only flag and DOWNLOADED consistency is checked; play
                    // statuses are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws the list only if the task was not cancelled, something changed and the list
            // still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
