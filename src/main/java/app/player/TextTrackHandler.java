package app.player;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import f0.a1_2;
import f0.b1_2;
import f0.c1_2;
import f0.q0_2;
import f0.x0_2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import n0.c0_2;

import o4.g0_2;

import q3.i0_2;

/**
 * Answers the method calls on methodChannel and keeps one PlayerListener attached to at most one
 * ExoPlayer at a time; selectedIndex is -1 until a track is chosen through the channel and is
 * reset to -1 by disabling or "clear".
 */
public final class TextTrackHandler implements h4.n_2, h4.h_2 {
   public h4.i_2 methodChannel;
   public h4.i_2 eventChannel;
   public h4.g_2 eventSink;
   public ExoPlayer exoPlayer;
   public SubtitleView2 subtitleView;
   public final x3.c_2 pluginBinding;
   public final Handler mainHandler;
   public int selectedIndex;
   public final PlayerListener playerListener;

   public TextTrackHandler(x3.c_2 pluginBinding) {
      this.pluginBinding = pluginBinding;
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.selectedIndex = -1;
      this.playerListener = new PlayerListener(this);
   }

   // Looks for an ExoPlayer on a video_player player object, first via getExoPlayer(), then via the exoPlayer field.
   public static ExoPlayer findExoPlayer(Object target) {
      ExoPlayer player = null;
      if (target == null) {
         return null;
      }
      try {
         Method[] methods = target.getClass().getMethods();
         Method getter = null;
         for (Method method : methods) {
            if (f5.i_2.a(method.getName(), "getExoPlayer") && method.getParameterTypes().length == 0) {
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
         ExoPlayer found;
         if (candidate instanceof ExoPlayer) {
            found = (ExoPlayer) candidate;
         } else {
            found = null;
         }
         if (found != null) {
            return found;
         }
         if (candidate instanceof q0_2 && candidate instanceof ExoPlayer) {
            return (ExoPlayer) candidate;
         }
         if (candidate instanceof ExoPlayer) {
            return (ExoPlayer) candidate;
         }
      } catch (Throwable e) {
      }
      try {
         Field field = target.getClass().getDeclaredField("exoPlayer");
         field.setAccessible(true);
         Object value = field.get(target);
         if (value instanceof ExoPlayer) {
            player = (ExoPlayer) value;
         }
      } catch (Throwable e) {
      }
      return player;
   }

   /**
    * The match is a case-insensitive substring test, so "application/id3" and "APPLICATION/EMSG"
    * both count. An empty string is never metadata. The argument must not be null, so callers
    * replace a null mime with "" first.
    */
   public static boolean isMetadataTrack(String mime) {
      if (mime.length() != 0) {
         String lower = mime.toLowerCase(Locale.US);
         if (j5.f_2.f0(lower, "metadata") || j5.f_2.f0(lower, "emsg") || j5.f_2.f0(lower, "id3") || j5.f_2.f0(lower, "scte")
               || j5.f_2.f0(lower, "icy")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Indexes are 0-based and count only non-metadata tracks in groups with code 3, across all
    * groups in order. The selectTextTrack case counts with the same filter and order, so an index
    * from this list must keep addressing the same track there; change both or neither.
    */
   public final List buildTrackList(ExoPlayer player) {
      if (player == null) {
         return t4.o_2.i;
      }
      ArrayList list = new ArrayList<>();
      c1_2 tracks = ((c0_2) player).p();
      i0_2 groups = tracks.a;
      int groupCount = groups.size();
      int index = 0;
      for (int g = 0; g < groupCount; g++) {
         b1_2 grp = (b1_2) groups.get(g);
         if (grp.b.c == 3) {
            int trackCount = grp.a;
            for (int t = 0; t < trackCount; t++) {
               f0.q_2 f = grp.a(t);
               String mime = f.n;
               String label = "";
               if (mime == null) {
                  mime = "";
               }
               if (!isMetadataTrack(mime)) {
                  String lang = f.d;
                  // "und", blank and null languages are all treated as no language.
                  if (lang == null || j5.f_2.j0(lang) || lang.equals("und")) {
                     lang = null;
                  }
                  if (lang == null) {
                     lang = "";
                  }
                  String rawLabel = f.b;
                  if (rawLabel == null || j5.f_2.j0(rawLabel)) {
                     rawLabel = null;
                  }
                  if (rawLabel != null) {
                     label = rawLabel;
                  }
                  // The language code is preferred over the track label.
                  String rawLang;
                  // When there is no language, the label is used. When both are empty, rawLang
                  // stays null and the entry is named "Prijevod n" with n = index + 1, e.g. the
                  // third unnamed track gets "Prijevod 3".
                  if (lang.length() == 0) {
                     rawLang = null;
                  } else {
                     rawLang = lang;
                  }
                  if (rawLang == null) {
                     if (label.length() == 0) {
                        label = null;
                     }
                     rawLang = label;
                  }
                  int nextIndex = index + 1;
                  String rawLangKey;
                  if (rawLang != null && !j5.f_2.j0(rawLang)) {
                     rawLangKey = j5.f_2.t0(rawLang).toString();
                     String lowerKey = rawLangKey.toLowerCase(Locale.US);
                     // Strip region/script suffixes such as "en-US", "pt_BR" or "sr.latn".
                     String rawLangNorm = j5.f_2.t0(j5.f_2.q0(j5.f_2.q0(j5.f_2.q0(lowerKey, '-'), '_'), '.')).toString();
                     String nativeName;
                     // Matching uses the lowercased, suffix-stripped key, so "EN-us" and "eng"
                     // both land on the same case.
                     switch (rawLangNorm) {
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
                     if (nativeName != null) {
                        rawLangKey = nativeName;
                     } else {
                        // The substring checks run on the original trimmed key, not the stripped
                        // one, so a label such as "Croatian (forced)" still maps to "Hrvatski".
                        String lowerName = rawLangKey.toLowerCase(Locale.US);
                        if (j5.f_2.f0(lowerName, "hrvat") || j5.f_2.f0(lowerName, "croat")) {
                           rawLangKey = "Hrvatski";
                        } else if (j5.f_2.f0(lowerName, "bosan") || j5.f_2.f0(lowerName, "bosnia")) {
                           rawLangKey = "Bosanski";
                        } else if (j5.f_2.f0(lowerName, "srpsk") || j5.f_2.f0(lowerName, "serb")) {
                           rawLangKey = "Srpski";
                        } else if (j5.f_2.f0(lowerName, "sloven")) {
                           rawLangKey = "Slovenski";
                        } else if (j5.f_2.f0(lowerName, "english") || lowerName.equals("eng")) {
                           rawLangKey = "English";
                        } else {
                           // Longer labels containing letters are kept, with their first character title-cased.
                           boolean capitalized = false;
                           // Keys of three characters or fewer never take this branch. An unknown
                           // short code, e.g. "fin", goes to the display-name lookup instead.
                           if (rawLangKey.length() > 3) {
                              for (int c = 0; c < rawLangKey.length(); c++) {
                                 char ch = rawLangKey.charAt(c);
                                 if (a.a_2.u(ch) || Character.isLowerCase(ch)) {
                                    if (rawLangKey.length() > 0) {
                                       char first = rawLangKey.charAt(0);
                                       Locale loc = Locale.getDefault();
                                       // The first character is cased with the device's default
                                       // locale, not Locale.US.
                                       rawLangKey = a.a_2.P(first, loc) + rawLangKey.substring(1);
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
                                 // The lookup uses the stripped code, but if it yields nothing or
                                 // just echoes the code back, the trimmed original key is kept as
                                 // the label.
                                 displayLanguage = new Locale(rawLangNorm).getDisplayLanguage(new Locale("hr"));
                                 if (j5.f_2.j0(displayLanguage) || displayLanguage.equalsIgnoreCase(rawLangNorm)) {
                                    displayLanguage = null;
                                 }
                              } catch (Throwable e) {
                                 displayLanguage = null;
                              }
                              if (displayLanguage != null) {
                                 rawLangKey = displayLanguage;
                              }
                           }
                        }
                     }
                  } else {
                     rawLangKey = a6.b_2.j("Prijevod ", nextIndex);
                  }
                  s4.b_2[] pairs = new s4.b_2[5];
                  pairs[0] = new s4.b_2("index", index);
                  pairs[1] = new s4.b_2("label", rawLangKey);
                  pairs[2] = new s4.b_2("language", lang);
                  pairs[3] = new s4.b_2("mime", mime);
                  int selected = selectedIndex;
                  // A track counts as selected when it matches selectedIndex. Only while nothing
                  // has been chosen through the channel (selectedIndex < 0) does the group's own
                  // per-track flag decide.
                  boolean selectedFlag = index == selected || selected < 0 && grp.e[t];
                  pairs[4] = new s4.b_2("selected", selectedFlag);
                  list.add(t4.r_2.R(pairs));
                  index = nextIndex;
               }
            }
         }
      }
      // Duplicate labels get a running number from the second occurrence on.
      HashMap<String, Integer> labelCount = new HashMap<>();
      for (Object element : list) {
         Object value = ((Map) element).get("label");
         String l;
         if (value instanceof String) {
            l = (String) value;
         } else {
            l = null;
         }
         if (l == null) {
            continue;
         }
         Integer count = labelCount.get(l);
         int total;
         if (count != null) {
            total = count;
         } else {
            total = 0;
         }
         total++;
         labelCount.put(l, total);
      }
      HashMap<String, Integer> seen = new HashMap<>();
      ArrayList result = new ArrayList<>(t4.i_2.Z(list));
      for (Object element : list) {
         Map m = (Map) element;
         Object value = m.get("label");
         String l;
         if (value instanceof String) {
            l = (String) value;
         } else {
            l = null;
         }
         if (l != null) {
            Integer count = labelCount.get(l);
            // For a label seen three times the entries become "English", "English 2", "English 3".
            // A label seen once is left unchanged.
            if ((count != null ? count.intValue() : 0) > 1) {
               Integer seenCount = seen.get(l);
               int idx = (seenCount != null ? seenCount.intValue() : 0) + 1;
               seen.put(l, idx);
               if (idx != 1) {
                  String newLabel = l + " " + idx;
                  if (m.isEmpty()) {
                     m = Collections.singletonMap("label", newLabel);
                  } else {
                     // The renamed entry is a copy; the map in list is not modified, and result
                     // keeps the original order.
                     LinkedHashMap copy = new LinkedHashMap<>(m);
                     copy.put("label", newLabel);
                     m = copy;
                  }
               }
            }
         }
         result.add(m);
      }
      return result;
   }

   /**
    * Calling this with the already attached player does nothing, so repeated channel calls don't
    * register the listener twice. Switching players moves the listener off the old one before it
    * is added to the new one. Player must be non-null.
    */
   public final void attachPlayer(ExoPlayer player) {
      ExoPlayer current = this.exoPlayer;
      if (current == player) {
         return;
      }
      PlayerListener listener = this.playerListener;
      if (current != null) {
         ((c0_2) current).I(listener);
      }
      this.exoPlayer = player;
      ((c0_2) player).a(listener);
   }

   @Override
   public final void d(h4.g_2 sink) {
      this.eventSink = sink;
   }

   // Reads the video_player plugin's player map by reflection and takes the player with the highest key.
   public final ExoPlayer findVideoPlayer() {
      ExoPlayer player = null;
      try {
         d4.b_2 videoPlugin = (d4.b_2) ((HashMap) pluginBinding.d.b).get(g0_2.class);
         if (videoPlugin != null) {
            Field field = videoPlugin.getClass().getDeclaredField("videoPlayers");
            field.setAccessible(true);
            Object players = field.get(videoPlugin);
            if (players != null) {
               Object sizeValue = players.getClass().getMethod("size").invoke(players);
               int size = (Integer) sizeValue;
               if (size > 0) {
                  Method keyAt = players.getClass().getMethod("keyAt", int.class);
                  Method valueAt = players.getClass().getMethod("valueAt", int.class);
                  // Starting at Long.MIN_VALUE with >= means the first entry is always taken, even
                  // if its key is Long.MIN_VALUE, and on equal keys the later position wins.
                  long newestKey = Long.MIN_VALUE;
                  Object newest = null;
                  for (int i = 0; i < size; i++) {
                     Object keyValue = keyAt.invoke(players, i);
                     long key = ((Number) keyValue).longValue();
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
   public final void k(e1.c_2 call, g4.l_2 result) {
      // A null or unrecognised method name falls through to result.b().
      String method = (String) call.j;
      if (method != null) {
         t4.o_2 emptyList = t4.o_2.i;
         switch (method) {
            case "selectTextTrack": {
               Object arguments = call.k;
               Number number;
               // The index may come as a bare number or under "index" in the arguments. A missing
               // index becomes -1, which takes the disabling branch.
               if (arguments instanceof Number) {
                  number = (Number) arguments;
               } else {
                  number = null;
               }
               int idx;
               if (number != null) {
                  idx = number.intValue();
               } else {
                  Number indexArg = (Number) call.A("index");
                  if (indexArg != null) {
                     idx = indexArg.intValue();
                  } else {
                     idx = -1;
                  }
               }
               ExoPlayer player = findVideoPlayer();
               if (player == null) {
                  result.a("no_player", "No active video_player ExoPlayer", null);
                  return;
               }
               attachPlayer(player);
               // An index beyond the last text track applies no selection, yet selectedIndex is
               // still set to it and returned.
               if (idx >= 0) {
                  c0_2 impl = (c0_2) player;
                  c1_2 tracks = impl.p();
                  i0_2 groups = tracks.a;
                  int groupCount = groups.size();
                  int textIndex = 0;
                  search:
                  for (int g = 0; g < groupCount; g++) {
                     b1_2 group = (b1_2) groups.get(g);
                     if (group.b.c == 3) {
                        int trackCount = group.a;
                        for (int t = 0; t < trackCount; t++) {
                           String mime = group.a(t).n;
                           if (mime == null) {
                              mime = "";
                           }
                           if (!isMetadataTrack(mime)) {
                              // Counts tracks exactly as buildTrackList assigns "index", so a
                              // listed index picks the same track here.
                              if (textIndex == idx) {
                                 g1.l_2 params = (g1.l_2) impl.w();
                                 g1.k_2 builder = new g1.k_2(params);
                                 builder.j(3, false);
                                 builder.f(new x0_2(group.b, b6.l_2.L(Integer.valueOf(t))));
                                 impl.U(builder.a());
                                 break search;
                              }
                              textIndex++;
                           }
                        }
                     }
                  }
                  selectedIndex = idx;
               } else {
                  c0_2 impl = (c0_2) player;
                  g1.l_2 params = (g1.l_2) impl.w();
                  g1.k_2 builder = new g1.k_2(params);
                  builder.b(3);
                  builder.j(3, false);
                  impl.U(builder.a());
                  // The second update is built from the parameters as they stand after the first,
                  // so it keeps that change instead of overwriting it.
                  g1.l_2 currentParams = (g1.l_2) impl.w();
                  g1.k_2 disableBuilder = new g1.k_2(currentParams);
                  disableBuilder.j(3, true);
                  impl.U(disableBuilder.a());
                  // Shown cues are dropped and an empty string is sent to the event sink, so a
                  // line already on screen doesn't linger after the text tracks are turned off.
                  SubtitleView2 view = this.subtitleView;
                  if (view != null) {
                     view.view.setCues(emptyList);
                  }
                  h4.g_2 sink = this.eventSink;
                  if (sink != null) {
                     sink.a("");
                  }
                  selectedIndex = -1;
                  SubtitleView2 currentView = this.subtitleView;
                  if (currentView != null) {
                     currentView.view.setCues(emptyList);
                  }
               }
               result.d(selectedIndex);
               return;
            }
            case "status": {
               ExoPlayer player = findVideoPlayer();
               if (player == null) {
                  Map map = Collections.singletonMap("player", Boolean.FALSE);
                  result.d(map);
                  return;
               }
               attachPlayer(player);
               s4.b_2[] pairs = new s4.b_2[3];
               pairs[0] = new s4.b_2("player", Boolean.TRUE);
               // The count is the length of the deduplicated list, the same list listTextTracks
               // returns.
               Integer trackCount = buildTrackList(player).size();
               pairs[1] = new s4.b_2("tracks", trackCount);
               Integer selected = selectedIndex;
               pairs[2] = new s4.b_2("selected", selected);
               result.d(t4.r_2.R(pairs));
               return;
            }
            case "listTextTracks": {
               ExoPlayer player = findVideoPlayer();
               if (player == null) {
                  result.d(emptyList);
                  return;
               }
               attachPlayer(player);
               List tracks = buildTrackList(player);
               // The retry happens once per call. If the list is still empty afterwards, an empty
               // list is returned.
               if (tracks.isEmpty()) {
                  // Text tracks may be disabled; re-enable them and list again.
                  c0_2 impl = (c0_2) player;
                  a1_2 params = impl.w();
                  if (params.x.contains(3)) {
                     g1.l_2 textParams = (g1.l_2) params;
                     g1.k_2 builder = new g1.k_2(textParams);
                     builder.j(3, false);
                     builder.b(3);
                     impl.U(builder.a());
                  }
                  tracks = buildTrackList(player);
                  // This extra update runs only when no index has been chosen through the channel.
                  // A chosen selection is left as it is.
                  if (selectedIndex < 0) {
                     g1.l_2 currentParams = (g1.l_2) impl.w();
                     g1.k_2 builder = new g1.k_2(currentParams);
                     builder.b(3);
                     impl.U(builder.a());
                  }
               }
               result.d(tracks);
               return;
            }
            case "clear": {
               // The listener is detached and the player reference dropped, so the next call finds
               // and attaches the player again. The event sink is kept and gets an empty string.
               ExoPlayer current = this.exoPlayer;
               if (current != null) {
                  PlayerListener listener = this.playerListener;
                  ((c0_2) current).I(listener);
               }
               this.exoPlayer = null;
               selectedIndex = -1;
               SubtitleView2 view = this.subtitleView;
               if (view != null) {
                  view.view.setCues(emptyList);
               }
               h4.g_2 sink = this.eventSink;
               if (sink != null) {
                  sink.a("");
               }
               result.d(null);
               return;
            }
            case "selectedIndex":
               result.d(selectedIndex);
               return;
            default:
               break;
         }
      }
      result.b();
   }

   @Override
   public final void onCancel() {
      // After cancel no events are sent until d() is called with a new sink; every send site
      // checks for null.
      eventSink = null;
   }
}
