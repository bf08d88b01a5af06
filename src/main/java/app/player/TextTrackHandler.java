/*
 * Connects Flutter method and event channels to the ExoPlayer owned by the video_player plugin, so
 * Dart code can list, select and switch off subtitle tracks. Most method calls first find the
 * newest player by reflection into the plugin's player map, attach the shared PlayerListener to
 * it, and then read or change its track selection parameters. Track lists skip metadata-like text
 * tracks and number the rest 0, 1, 2 in group order; selectTextTrack counts with the same filter,
 * so an index taken from listTextTracks reaches the same track. selectedIndex is shared state
 * where -1 means no explicit choice, and both disabling subtitles and the clear call reset it. The
 * event sink exists only between onListen and onCancel.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.TrackSelectionOverride;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.flutter.plugins.videoplayer.VideoPlayerPlugin;

import com.google.common.collect.ImmutableList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * Serves both the method channel (list, select, status, clear) and the event stream, and keeps the
 * attached player and the chosen subtitle index between calls.
 */
public final class TextTrackHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
   public MethodChannel methodChannel;
   public EventChannel eventChannel;
   /**
    * Set by onListen and nulled by onCancel; when subtitles are turned off or cleared it receives
    * an empty string.
    */
   public EventChannel.EventSink eventSink;
   /**
    * The player the listener is currently registered on; attachPlayer swaps it and the clear call
    * sets it to null.
    */
   public ExoPlayer exoPlayer;
   /**
    * When non-null, its view's cues are emptied whenever subtitles are turned off or cleared, so
    * no stale caption stays on screen.
    */
   public SubtitleView2 subtitleView;
   public final FlutterEngine flutterEngine;
   public final Handler mainHandler;
   /**
    * Position in the filtered text-track list, not a group or format index; -1 means no explicit
    * choice, in which case buildTrackList reports the player's own selection instead.
    */
   public int selectedIndex;
   /**
    * One instance for the handler's lifetime, so the same object can be removed from the old
    * player before it is added to a new one.
    */
   public final PlayerListener playerListener;

   public TextTrackHandler(FlutterEngine flutterEngine) {
      this.flutterEngine = flutterEngine;
      this.mainHandler = new Handler(Looper.getMainLooper());
      // Starts with no explicit subtitle choice.
      this.selectedIndex = -1;
      this.playerListener = new PlayerListener(this);
   }

   // Looks for an ExoPlayer on a video_player player object, first via getExoPlayer(), then via the exoPlayer field.
   public static ExoPlayer findExoPlayer(Object target) {
      ExoPlayer player = null;
      if (target == null) {
         return null;
      }
      // getMethods covers public methods, inherited ones included; any exception from the lookup
      // or the invoke is swallowed so the field fallback below still runs.
      try {
         Method[] methods = target.getClass().getMethods();
         Method getter = null;
         for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "getExoPlayer") && method.getParameterTypes().length == 0) {
               getter = method;
               break;
            }
         }
         Object candidate;
         if (getter != null) {
            candidate = getter.invoke(target);
         } else {
            candidate = null;
         }
         // A getter that returns null or something other than an ExoPlayer falls through to the
         // field lookup.
         if (candidate instanceof ExoPlayer) {
            return (ExoPlayer) candidate;
         }
      } catch (Throwable e) {
      }
      try {
         // getDeclaredField searches only the runtime class itself, not its superclasses, so a
         // field declared in a parent class is not found and the method returns null.
         Field field = target.getClass().getDeclaredField("exoPlayer");
         field.setAccessible(true);
         Object value = field.get(target);
         if (value instanceof ExoPlayer) {
            player = (ExoPlayer) value;
         }
      } catch (Throwable e) {
      }
      // Null when neither route yields an ExoPlayer.
      return player;
   }

   /**
    * Matches by substring on the mime lowercased with Locale.US, so case does not matter:
    * "application/id3" gives true, "text/vtt" gives false, and "" gives false. Callers turn a null
    * mime into "" first because length() needs a non-null string.
    */
   public static boolean isMetadataTrack(String mime) {
      if (mime.length() != 0) {
         String lower = mime.toLowerCase(Locale.US);
         if (StringsKt.contains(lower, "metadata", false) || StringsKt.contains(lower, "emsg", false) || StringsKt.contains(lower, "id3", false) || StringsKt.contains(lower, "scte", false)
               || StringsKt.contains(lower, "icy", false)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Walks every text group and track in player order and turns each kept track into a map with
    * index, label, language, mime and selected, then runs a second pass that numbers repeated
    * labels. A null player gives an empty list.
    */
   public final List buildTrackList(ExoPlayer player) {
      if (player == null) {
         return CollectionsKt.emptyList();
      }
      ArrayList list = new ArrayList<>();
      Tracks tracks = player.getCurrentTracks();
      ImmutableList<Tracks.Group> groups = tracks.getGroups();
      int groupCount = groups.size();
      // Counts only kept tracks, so metadata tracks leave no gaps; selectTextTrack counts
      // textIndex the same way.
      int index = 0;
      for (int g = 0; g < groupCount; g++) {
         Tracks.Group group = groups.get(g);
         if (group.getType() == C.TRACK_TYPE_TEXT) {
            int trackCount = group.length;
            for (int t = 0; t < trackCount; t++) {
               Format format = group.getTrackFormat(t);
               String mime = format.sampleMimeType;
               String label = "";
               if (mime == null) {
                  mime = "";
               }
               if (!isMetadataTrack(mime)) {
                  String lang = format.language;
                  // "und" counts as no language, so a track with language "und" and label "Forced"
                  // is named from its label.
                  if (lang == null || StringsKt.isBlank(lang) || lang.equals("und")) {
                     lang = null;
                  }
                  if (lang == null) {
                     lang = "";
                  }
                  String rawLabel = format.label;
                  if (rawLabel == null || StringsKt.isBlank(rawLabel)) {
                     rawLabel = null;
                  }
                  if (rawLabel != null) {
                     label = rawLabel;
                  }
                  // The language code is preferred over the track label.
                  String rawName;
                  // When there is no language, the label is used. When both are empty, rawName
                  // stays null and the entry is named "Prijevod n" with n = index + 1, e.g. the
                  // third unnamed track gets "Prijevod 3".
                  if (lang.length() == 0) {
                     rawName = null;
                  } else {
                     rawName = lang;
                  }
                  if (rawName == null) {
                     if (label.length() == 0) {
                        label = null;
                     }
                     rawName = label;
                  }
                  // One-based number used only for the fallback name.
                  int nextIndex = index + 1;
                  String displayLabel;
                  if (rawName != null && !StringsKt.isBlank(rawName)) {
                     displayLabel = StringsKt.trim(rawName).toString();
                     String lowerKey = displayLabel.toLowerCase(Locale.US);
                     // Strip region/script suffixes such as "en-US", "pt_BR" or "sr.latn".
                     String langCode = StringsKt.trim(VodPlayerView.before(VodPlayerView.before(VodPlayerView.before(lowerKey, '-'), '_'), '.')).toString();
                     String nativeName;
                     // Keys cover ISO 639-1 and 639-2 codes as well as English and native names,
                     // because langCode comes from the language when present and from the label
                     // otherwise; for example, language "ger" gives "Deutsch" and a label
                     // "Croatian" gives "Hrvatski".
                     switch (langCode) {
                        case "spanish":
                        case "es":
                        case "spa":
                           nativeName = "Espa\u00f1ol";
                           break;
                        case "hrvatski":
                        case "hr":
                        case "sh":
                        case "cro":
                        case "hbs":
                        case "hrb":
                        case "hrv":
                        case "bcms":
                        case "croatian":
                           nativeName = "Hrvatski";
                           break;
                        case "english":
                        case "en":
                        case "eng":
                           nativeName = "English";
                           break;
                        case "arabic":
                        case "ar":
                        case "ara":
                           nativeName = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629";
                           break;
                        case "french":
                        case "fr":
                        case "fra":
                        case "fre":
                           nativeName = "Fran\u00e7ais";
                           break;
                        case "german":
                        case "de":
                        case "deu":
                        case "ger":
                        case "deutsch":
                           nativeName = "Deutsch";
                           break;
                        case "korean":
                        case "ko":
                        case "kor":
                           nativeName = "\ud55c\uad6d\uc5b4";
                           break;
                        case "polish":
                        case "pl":
                        case "pol":
                           nativeName = "Polski";
                           break;
                        case "turkish":
                        case "tr":
                        case "tur":
                           nativeName = "T\u00fcrk\u00e7e";
                           break;
                        case "srpski":
                        case "sr":
                        case "scc":
                        case "scr":
                        case "srp":
                        case "serbian":
                           nativeName = "Srpski";
                           break;
                        case "japanese":
                        case "ja":
                        case "jpn":
                           nativeName = "\u65e5\u672c\u8a9e";
                           break;
                        case "macedonian":
                        case "mk":
                        case "mkd":
                        case "makedonski":
                           nativeName = "Makedonski";
                           break;
                        case "romanian":
                        case "ro":
                        case "ron":
                        case "rum":
                           nativeName = "Rom\u00e2n\u0103";
                           break;
                        case "bs":
                        case "bos":
                        case "bosnian":
                        case "bosanski":
                           nativeName = "Bosanski";
                           break;
                        case "cs":
                        case "ces":
                        case "cze":
                        case "czech":
                           nativeName = "\u010ce\u0161tina";
                           break;
                        case "hu":
                        case "hun":
                        case "hungarian":
                           nativeName = "Magyar";
                           break;
                        case "it":
                        case "ita":
                        case "italiano":
                        case "italian":
                           nativeName = "Italiano";
                           break;
                        case "nl":
                        case "dut":
                        case "nld":
                        case "dutch":
                           nativeName = "Nederlands";
                           break;
                        case "pt":
                        case "por":
                        case "portuguese":
                           nativeName = "Portugu\u00eas";
                           break;
                        case "ru":
                        case "rus":
                        case "russian":
                           nativeName = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
                           break;
                        case "sl":
                        case "slv":
                        case "slovenian":
                        case "slovenski":
                           nativeName = "Slovenski";
                           break;
                        case "sq":
                        case "alb":
                        case "shqip":
                        case "albanian":
                           nativeName = "Shqip";
                           break;
                        case "uk":
                        case "ukr":
                        case "ukrainian":
                           nativeName = "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430";
                           break;
                        case "zh":
                        case "chi":
                        case "zho":
                        case "chinese":
                           nativeName = "\u4e2d\u6587";
                           break;
                        default:
                           nativeName = null;
                           break;
                     }
                     // A table hit replaces the label entirely with the fixed native name.
                     if (nativeName != null) {
                        displayLabel = nativeName;
                     } else {
                        // Substring checks on the whole label catch names that are not exact table
                        // keys, e.g. "Croatian (SDH)" contains "croat" and becomes "Hrvatski"; the
                        // order of the checks decides a label that matches more than one.
                        String lowerName = displayLabel.toLowerCase(Locale.US);
                        if (StringsKt.contains(lowerName, "hrvat", false) || StringsKt.contains(lowerName, "croat", false)) {
                           displayLabel = "Hrvatski";
                        } else if (StringsKt.contains(lowerName, "bosan", false) || StringsKt.contains(lowerName, "bosnia", false)) {
                           displayLabel = "Bosanski";
                        } else if (StringsKt.contains(lowerName, "srpsk", false) || StringsKt.contains(lowerName, "serb", false)) {
                           displayLabel = "Srpski";
                        } else if (StringsKt.contains(lowerName, "sloven", false)) {
                           displayLabel = "Slovenski";
                        } else if (StringsKt.contains(lowerName, "english", false) || lowerName.equals("eng")) {
                           displayLabel = "English";
                        } else {
                           // Longer labels containing letters are kept, with their first character title-cased.
                           boolean capitalized = false;
                           // Only labels longer than three characters are checked; the first
                           // whitespace or lowercase character triggers title-casing of character
                           // 0. "Director commentary" stays as it is, while "SDH" (three
                           // characters) and "FORCED" (no lowercase, no space) go on to the locale
                           // lookup.
                           if (displayLabel.length() > 3) {
                              for (int c = 0; c < displayLabel.length(); c++) {
                                 char ch = displayLabel.charAt(c);
                                 if (CharsKt.isWhitespace(ch) || Character.isLowerCase(ch)) {
                                    if (displayLabel.length() > 0) {
                                       char first = displayLabel.charAt(0);
                                       // Title-casing follows the device's default locale, not
                                       // Locale.US.
                                       Locale loc = Locale.getDefault();
                                       displayLabel = CharsKt.titlecase(first, loc) + displayLabel.substring(1);
                                    }
                                    capitalized = true;
                                    break;
                                 }
                              }
                           }
                           if (!capitalized) {
                              // Otherwise try the language's display name in Croatian.
                              String displayLanguage;
                              try {
                                 // For a code Java does not know, getDisplayLanguage returns the
                                 // code itself, which the equalsIgnoreCase check rejects, so such
                                 // labels keep their text.
                                 displayLanguage = new Locale(langCode).getDisplayLanguage(new Locale("hr"));
                                 if (StringsKt.isBlank(displayLanguage) || displayLanguage.equalsIgnoreCase(langCode)) {
                                    displayLanguage = null;
                                 }
                              } catch (Throwable e) {
                                 displayLanguage = null;
                              }
                              // When no Croatian name is found, displayLabel keeps the trimmed raw
                              // name.
                              if (displayLanguage != null) {
                                 displayLabel = displayLanguage;
                              }
                           }
                        }
                     }
                  } else {
                     displayLabel = "Prijevod " + nextIndex;
                  }
                  Pair[] pairs = new Pair[5];
                  pairs[0] = new Pair("index", index);
                  pairs[1] = new Pair("label", displayLabel);
                  pairs[2] = new Pair("language", lang);
                  pairs[3] = new Pair("mime", mime);
                  int selected = selectedIndex;
                  // An explicit choice wins over the player. With selectedIndex 2, only entry 2 is
                  // marked even if the player is playing another track; only while it is negative
                  // does group.isTrackSelected decide.
                  boolean selectedFlag = index == selected || selected < 0 && group.isTrackSelected(t);
                  pairs[4] = new Pair("selected", selectedFlag);
                  list.add(MapsKt.mapOf(pairs));
                  index = nextIndex;
               }
            }
         }
      }
      // Duplicate labels get a running number from the second occurrence on.
      HashMap<String, Integer> labelCount = new HashMap<>();
      // First pass: counts how often each label occurs across all entries.
      for (Object element : list) {
         Object value = ((Map) element).get("label");
         String label;
         if (value instanceof String) {
            label = (String) value;
         } else {
            label = null;
         }
         if (label == null) {
            continue;
         }
         Integer count = labelCount.get(label);
         int total;
         if (count != null) {
            total = count;
         } else {
            total = 0;
         }
         total++;
         labelCount.put(label, total);
      }
      // Second pass: for labels that occur more than once, the first keeps its text and later ones
      // get " 2", " 3"; three "English" entries become "English", "English 2", "English 3", and a
      // single "Hrvatski" is left unchanged.
      HashMap<String, Integer> seen = new HashMap<>();
      ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
      for (Object element : list) {
         Map entry = (Map) element;
         Object value = entry.get("label");
         String label;
         if (value instanceof String) {
            label = (String) value;
         } else {
            label = null;
         }
         if (label != null) {
            Integer count = labelCount.get(label);
            if ((count != null ? count.intValue() : 0) > 1) {
               Integer seenCount = seen.get(label);
               int occurrence = (seenCount != null ? seenCount.intValue() : 0) + 1;
               seen.put(label, occurrence);
               if (occurrence != 1) {
                  String newLabel = label + " " + occurrence;
                  if (entry.isEmpty()) {
                     entry = Collections.singletonMap("label", newLabel);
                  } else {
                     // A copy holding every other key is built with the new label rather than
                     // changing the stored map in place.
                     LinkedHashMap copy = new LinkedHashMap<>(entry);
                     copy.put("label", newLabel);
                     entry = copy;
                  }
               }
            }
         }
         result.add(entry);
      }
      return result;
   }

   /**
    * Does nothing for the player already attached; otherwise moves the listener from the old
    * player to the new one so it never listens to two players. Callers check for a null player
    * first, because addListener is called on it.
    */
   public final void attachPlayer(ExoPlayer player) {
      ExoPlayer current = this.exoPlayer;
      if (current == player) {
         return;
      }
      PlayerListener listener = this.playerListener;
      if (current != null) {
         current.removeListener(listener);
      }
      this.exoPlayer = player;
      player.addListener(listener);
   }

   @Override
   public final void onListen(Object arguments, EventChannel.EventSink sink) {
      // Replaces any earlier sink; the arguments are not used.
      this.eventSink = sink;
   }

   // Reads the video_player plugin's player map by reflection and takes the player with the highest key.
   public final ExoPlayer findVideoPlayer() {
      ExoPlayer player = null;
      try {
         // If the plugin is not registered the lookup gives null and the method returns null.
         FlutterPlugin videoPlugin = flutterEngine.getPlugins().get(VideoPlayerPlugin.class);
         if (videoPlugin != null) {
            Field field = videoPlugin.getClass().getDeclaredField("videoPlayers");
            field.setAccessible(true);
            Object players = field.get(videoPlugin);
            if (players != null) {
               // The map is reached only through public size, keyAt and valueAt methods found by
               // reflection, so its concrete type never appears here.
               int size = (Integer) players.getClass().getMethod("size").invoke(players);
               if (size > 0) {
                  Method keyAt = players.getClass().getMethod("keyAt", int.class);
                  Method valueAt = players.getClass().getMethod("valueAt", int.class);
                  long newestKey = Long.MIN_VALUE;
                  Object newest = null;
                  for (int i = 0; i < size; i++) {
                     long key = ((Number) keyAt.invoke(players, i)).longValue();
                     // Because the start value is Long.MIN_VALUE the first entry is always taken,
                     // and on equal keys the later one wins; keys 3, 7, 5 pick the player under 7.
                     if (key >= newestKey) {
                        newest = valueAt.invoke(players, i);
                        newestKey = key;
                     }
                  }
                  player = findExoPlayer(newest);
               }
            }
         }
      } catch (Throwable e) {
      }
      return player;
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      // A null or unrecognised method name falls through to result.notImplemented().
      String method = call.method;
      if (method != null) {
         // One empty list serves both to clear the cues and as the empty reply of listTextTracks.
         List emptyList = CollectionsKt.emptyList();
         switch (method) {
            case "selectTextTrack": {
               // The index may come as a bare number or as the "index" entry of an argument map;
               // with neither it is -1, which turns subtitles off.
               Object arguments = call.arguments;
               Number number;
               if (arguments instanceof Number) {
                  number = (Number) arguments;
               } else {
                  number = null;
               }
               int index;
               if (number != null) {
                  index = number.intValue();
               } else {
                  Number indexArg = call.argument("index");
                  if (indexArg != null) {
                     index = indexArg.intValue();
                  } else {
                     index = -1;
                  }
               }
               // Every call looks up the current player again, so a player that replaced the
               // previous one is picked up here.
               ExoPlayer player = findVideoPlayer();
               if (player == null) {
                  result.error("no_player", "No active video_player ExoPlayer", null);
                  return;
               }
               attachPlayer(player);
               // Non-negative index: find the track with the same filter and counting as
               // buildTrackList, re-enable the text type and override the text selection to that
               // one track.
               if (index >= 0) {
                  Tracks tracks = player.getCurrentTracks();
                  ImmutableList<Tracks.Group> groups = tracks.getGroups();
                  int groupCount = groups.size();
                  int textIndex = 0;
                  search:
                  for (int g = 0; g < groupCount; g++) {
                     Tracks.Group group = groups.get(g);
                     if (group.getType() == C.TRACK_TYPE_TEXT) {
                        int trackCount = group.length;
                        for (int t = 0; t < trackCount; t++) {
                           String mime = group.getTrackFormat(t).sampleMimeType;
                           if (mime == null) {
                              mime = "";
                           }
                           if (!isMetadataTrack(mime)) {
                              if (textIndex == index) {
                                 DefaultTrackSelector.Parameters params = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
                                 DefaultTrackSelector.Parameters.Builder builder = params.buildUpon();
                                 builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                                 // The override names a single track of that group's media track
                                 // group, so the player renders exactly that subtitle track.
                                 builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), CollectionsKt.listOf(Integer.valueOf(t))));
                                 player.setTrackSelectionParameters(builder.build());
                                 break search;
                              }
                              textIndex++;
                           }
                        }
                     }
                  }
                  // Stored even when no track matched; an index beyond the list changes no
                  // parameters but is still reported back.
                  selectedIndex = index;
               } else {
                  // Two separate updates: the first drops text overrides and enables the type, the
                  // second reads the parameters again and disables the text type, so the result
                  // has no leftover override and no text rendering.
                  DefaultTrackSelector.Parameters params = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
                  DefaultTrackSelector.Parameters.Builder builder = params.buildUpon();
                  builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                  builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                  player.setTrackSelectionParameters(builder.build());
                  DefaultTrackSelector.Parameters currentParams = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
                  DefaultTrackSelector.Parameters.Builder disableBuilder = currentParams.buildUpon();
                  disableBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                  player.setTrackSelectionParameters(disableBuilder.build());
                  SubtitleView2 view = this.subtitleView;
                  if (view != null) {
                     // Cues are emptied at once so a caption already shown does not linger after
                     // subtitles go off.
                     view.view.setCues(emptyList);
                  }
                  EventChannel.EventSink sink = this.eventSink;
                  if (sink != null) {
                     // An empty string tells the Dart side that no subtitle text is showing.
                     sink.success("");
                  }
                  selectedIndex = -1;
                  SubtitleView2 currentView = this.subtitleView;
                  if (currentView != null) {
                     currentView.view.setCues(emptyList);
                  }
               }
               // Replies with the stored index, which is -1 after subtitles have been turned off.
               result.success(selectedIndex);
               return;
            }
            // Replies with {player: false} when no player is found, otherwise with the player
            // flag, the filtered track count and the stored index.
            case "status": {
               ExoPlayer player = findVideoPlayer();
               if (player == null) {
                  Map map = Collections.singletonMap("player", Boolean.FALSE);
                  result.success(map);
                  return;
               }
               attachPlayer(player);
               Pair[] pairs = new Pair[3];
               pairs[0] = new Pair("player", Boolean.TRUE);
               pairs[1] = new Pair("tracks", buildTrackList(player).size());
               pairs[2] = new Pair("selected", selectedIndex);
               result.success(MapsKt.mapOf(pairs));
               return;
            }
            // No player gives an empty list rather than an error, unlike selectTextTrack.
            case "listTextTracks": {
               ExoPlayer player = findVideoPlayer();
               if (player == null) {
                  result.success(emptyList);
                  return;
               }
               attachPlayer(player);
               List tracks = buildTrackList(player);
               // An empty list can mean the text type was disabled earlier, for example by
               // selectTextTrack with -1.
               if (tracks.isEmpty()) {
                  // Text tracks may be disabled; re-enable them and list again.
                  TrackSelectionParameters params = player.getTrackSelectionParameters();
                  // Parameters change only when text is actually disabled; then the type is
                  // re-enabled and text overrides are dropped.
                  if (params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                     DefaultTrackSelector.Parameters textParams = (DefaultTrackSelector.Parameters) params;
                     DefaultTrackSelector.Parameters.Builder builder = textParams.buildUpon();
                     builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                     builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                     player.setTrackSelectionParameters(builder.build());
                  }
                  tracks = buildTrackList(player);
                  // With no explicit choice, any text override is dropped so the player falls back
                  // to its own default text selection; an explicit choice keeps its override.
                  if (selectedIndex < 0) {
                     DefaultTrackSelector.Parameters currentParams = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
                     DefaultTrackSelector.Parameters.Builder builder = currentParams.buildUpon();
                     builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                     player.setTrackSelectionParameters(builder.build());
                  }
               }
               result.success(tracks);
               return;
            }
            // Detaches the listener, forgets the player and the choice, and blanks the display;
            // the next call finds and attaches the player again through findVideoPlayer.
            case "clear": {
               ExoPlayer current = this.exoPlayer;
               if (current != null) {
                  PlayerListener listener = this.playerListener;
                  current.removeListener(listener);
               }
               this.exoPlayer = null;
               selectedIndex = -1;
               SubtitleView2 view = this.subtitleView;
               if (view != null) {
                  view.view.setCues(emptyList);
               }
               EventChannel.EventSink sink = this.eventSink;
               if (sink != null) {
                  sink.success("");
               }
               // Replies with null as a plain acknowledgement.
               result.success(null);
               return;
            }
            // Only reads the stored index; it does not look up the player.
            case "selectedIndex":
               result.success(selectedIndex);
               return;
            default:
               break;
         }
      }
      result.notImplemented();
   }

   @Override
   public final void onCancel(Object arguments) {
      // After cancel no events are sent until onListen() is called with a new sink; every send site
      // checks for null.
      eventSink = null;
   }
}
