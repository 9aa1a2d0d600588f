package ag.a24h.api;

import ag.common.tools.GlobalVar;

import java.util.Locale;

/**
 * Languages chosen by the viewer for playback.
 */
public class Language {

    /**
     * The stored audio and subtitle languages. The subtitle language is "--" while subtitles are
     * off, which is also the default; the audio language falls back to the "audio_list" setting
     * and then to the device language.
     */
    public static class AudioLanguage {
        public static String getAudioLanguage() {
            return GlobalVar.GlobalVars().getPrefStr("play_audio_lang",
                    GlobalVar.GlobalVars().getPrefStr("audio_list", Locale.getDefault().getLanguage()));
        }

        public static String getTextLanguage() {
            return GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--");
        }
    }
}
