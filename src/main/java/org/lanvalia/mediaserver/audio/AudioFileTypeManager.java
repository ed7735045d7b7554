/*
 * Maps an audio file's extension to an "audio/..." type string and tests whether a string names a
 * supported format, both by substring matching against a fixed set of lowercase extension tokens.
 * getMIMEType takes the file name's text from its last dot and picks the first token in a fixed
 * order that the text contains. isSupportedMimeType accepts any string containing one of its
 * tokens, so AudioScanTask can pass it bare file suffixes such as ".flac" rather than full MIME
 * strings.
 */
package org.lanvalia.mediaserver.audio;

import java.io.File;

public class AudioFileTypeManager {

    // mp3,acc,aac,ogg,m4a,flac,ape
    static final String MP3 = "mp3";
    static final String ACC = "acc";
    static final String AAC = "aac";
    static final String OGG = "ogg";
    static final String M4A = "m4a";
    static final String FLAC = "flac";
    static final String APE = "ape";
    static final String WMA = "wma";
    static final String MPEG = "mpeg";
    static final String MP4 = "mp4";
    static final String WAV = "wav";
    static final String MONKEYS = "monkeys";

    /**
     * 获取音频文件的Mime类型
     *
     * @param audioFile 音频文件
     */
    public static String getMIMEType(File audioFile) {

        String path = audioFile.getName();
        String suffixType = "*";
        int index = path.lastIndexOf(".");
        if (index != -1) {
            String suffix = path.substring(index).toLowerCase();
            // The order of these tests decides the result when a suffix contains more than one
            // token.
            if (suffix.contains(MP3)) {
                suffixType = MP3;
            } else if (suffix.contains(ACC)) {
                suffixType = ACC;
            } else if (suffix.contains(AAC)) {
                suffixType = AAC;
            } else if (suffix.contains(OGG)) {
                suffixType = OGG;
            } else if (suffix.contains(M4A)) {
                suffixType = M4A;
            } else if (suffix.contains(FLAC)) {
                suffixType = FLAC;
            } else if (suffix.contains(APE)) {
                suffixType = APE;
            } else if (suffix.contains(WMA)) {
                suffixType = WMA;
            } else if (suffix.contains(MPEG)) {
                suffixType = MPEG;
            } else if (suffix.contains(MP4)) {
                suffixType = MP4;
            } else if (suffix.contains(WAV)) {
                suffixType = WAV;
            } else if (suffix.contains(MONKEYS)) {
                suffixType = MONKEYS;
            } else {
                // An unrecognised suffix is used as-is, dot included, so "clip.xyz" returns
                // "audio/.xyz".
                suffixType = suffix;
            }
        }
        return "audio/" + suffixType;
    }

    public static boolean isSupportedMimeType(String mimeType) {
        // Null input counts as unsupported.
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.toLowerCase(); //字母都小写
        // Matching is by containment, so a whole MIME string such as "audio/mpeg" and a suffix
        // such as ".mpeg" both pass.
        if (mimeType.contains(AAC) || mimeType.contains(M4A)
                || mimeType.contains(MP3) || mimeType.contains(FLAC)
                || mimeType.contains(APE) || mimeType.contains(WMA)
                || mimeType.contains(MPEG) || mimeType.contains(MP4)
                || mimeType.contains(OGG) || mimeType.contains(WAV)
                || mimeType.contains(MONKEYS)) {
            return true;
        }
        return false;
    }
}
