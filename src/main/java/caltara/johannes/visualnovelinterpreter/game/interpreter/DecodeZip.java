/*
 * Reads game assets from five zip archives kept in SystemMode.ROOTFOLDER, one per asset kind.
 * InitializeZipDecoders opens them into shared static fields; until it runs, and again after Reset
 * closes them, every getter returns null. Images are decoded straight into a Bitmap, while sound,
 * script and video entries are copied out to temporary files whose path callers receive. Entries
 * are looked up under a folder prefix that the Folder enum supplies for images and the other
 * getters hard-code.
 */
package caltara.johannes.visualnovelinterpreter.game.interpreter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import caltara.johannes.visualnovelinterpreter.SystemMode;

public class DecodeZip {

    /**
     * Shared by all callers; each is null until opened and after Reset.
     */
    private static ZipFile BACKGROUNDZIP, FOREGROUNDZIP, SOUNDZIP, SCRIPTZIP, VIDEOZIP;
    /**
     * Tried in this order, so when several variants exist the first listed wins.
     */
    private static String[] SOUNDEXTENSIONS = {".mp3", ".aac", ".ogg"};

    /**
     * Closes the archives and clears their references. The getters then return null until
     * InitializeZipDecoders runs again.
     */
    public static void Reset() {
        for (ZipFile zip : new ZipFile[]{BACKGROUNDZIP, FOREGROUNDZIP, SOUNDZIP, SCRIPTZIP, VIDEOZIP})
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException e) {
            }
        BACKGROUNDZIP = null;
        FOREGROUNDZIP = null;
        SOUNDZIP = null;
        SCRIPTZIP = null;
        VIDEOZIP = null;

    }
    public static void InitializeZipDecoders() {
        // One try covers all five opens, so a missing archive leaves it and every later one null;
        // e.g. with no sound.zip, background and foreground open while sound, script and video
        // stay null.
        try {
            BACKGROUNDZIP = new ZipFile(SystemMode.ROOTFOLDER + "/background.zip");
            FOREGROUNDZIP = new ZipFile(SystemMode.ROOTFOLDER + "/foreground.zip");
            SOUNDZIP = new ZipFile(SystemMode.ROOTFOLDER + "/sound.zip");
            SCRIPTZIP = new ZipFile(SystemMode.ROOTFOLDER + "/script.zip");
            VIDEOZIP = new ZipFile(SystemMode.ROOTFOLDER + "/video.zip");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static Bitmap GetImageFromZip(String imageFileInZip, Folder folder) {

        Bitmap bitmap = null;

        if (Folder.GetCorrespondingZipFile(folder) == null) {
            return null;
        }
        else {
            try {
                // E.g. "bg1.jpg" with BACKGROUND is looked up as "background/bg1.jpg".
                ZipEntry zipEntry = Folder.GetCorrespondingZipFile(folder).getEntry(Folder.GetFolderPrefix(folder) + imageFileInZip);
                if (zipEntry == null) {
                    return null;
                }
                else {
                    InputStream is = Folder.GetCorrespondingZipFile(folder).getInputStream(zipEntry);
                    // decodeStream yields null for data it cannot decode, so callers get null for
                    // missing and undecodable images alike.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    return bitmap;
                }
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
            }

        }

        return bitmap;
    }

    public static File GetSoundFromZip(String file) {
        if (SOUNDZIP == null) {
            return null;
        }
        else
            try {
                ZipEntry ze = null;

                File tempFile = null;
                String postfix = "";

                // A name without a dot is tried with each known extension.
                if (!file.contains(".")) {
                    for (String extension: SOUNDEXTENSIONS) {
                        if (ze != null)
                            break;
                        ze = SOUNDZIP.getEntry("sound/" + file + extension);
                        // postfix is updated on every attempt, but the break at the top of the
                        // next pass leaves it on the extension that matched; e.g. "theme" misses
                        // .mp3, hits .aac, and postfix stays ".aac".
                        postfix = extension;
                    }
                }
                else {
                    // Everything from the first dot on becomes the suffix, e.g. ".b.mp3" for
                    // "a.b.mp3".
                    postfix = file.substring(file.indexOf('.'));
                    ze = SOUNDZIP.getEntry("sound/" + file);
                    if (ze == null) {
                        // Falls back to the base name with each known extension, e.g. "theme.wav"
                        // is tried as "theme.mp3", then "theme.aac", then "theme.ogg".
                        String s = file.substring(0, file.indexOf("."));
                        for (String extension: SOUNDEXTENSIONS) {
                            if (ze != null)
                                break;
                            ze = SOUNDZIP.getEntry("sound/" + s + extension);
                            postfix = extension;
                        }
                    }
                }
                if (ze != null) {
                    InputStream in = SOUNDZIP.getInputStream(ze);
                    // The temp file keeps the entry's extension; nothing here deletes it.
                    tempFile = File.createTempFile("_AUDIO_", postfix);
                    FileOutputStream out = new FileOutputStream(tempFile);
                    byte[] buf = new byte[10000];
                    int len;
                    // Copies in 10000-byte chunks until read reports end of stream.
                    while((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    return tempFile;
                }
            } catch (IOException e) {
            }
        // Reached for a missing entry or an I/O failure.
        return null;
    }

    public static File GetScriptFromZip(String file) {
        if (SCRIPTZIP == null) {
            return null;
        }
        else
            try {
                ZipEntry ze = SCRIPTZIP.getEntry("script/" + file);
                File tempFile = null;
                if (ze != null) {
                    InputStream in = SCRIPTZIP.getInputStream(ze);
                    // Scripts always get the ".scr" suffix, whatever the entry's name.
                    tempFile = File.createTempFile("_SCRIPT_", ".scr");
                    FileOutputStream out = new FileOutputStream(tempFile);
                    byte[] buf = new byte[10000];
                    int len;
                    while((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    return tempFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        return null;
    }

    public static File GetVideoFromZip(String file) {
        if (VIDEOZIP == null) {
            return null;
        }
        else
            try {
                ZipEntry ze = null;
                File tempFile = null;
                String postfix = "";

                // Video names need an extension; there is no extension search, so a name without a
                // dot returns null.
                if (file.contains(".")) {
                    postfix = file.substring(file.indexOf('.'));
                    ze = VIDEOZIP.getEntry("video/" + file);
                }
                if (ze != null) {
                    InputStream in = VIDEOZIP.getInputStream(ze);
                    tempFile = File.createTempFile("_VIDEO_", postfix);
                    FileOutputStream out = new FileOutputStream(tempFile);
                    byte[] buf = new byte[10000];
                    int len;
                    while((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    return tempFile;
                }
            } catch (IOException e) {
            }
        return null;
    }


    /**
     * Maps each asset kind to its archive and to the folder prefix its entries sit under inside
     * it.
     */
    public enum Folder {
        BACKGROUND, FOREGROUND, SOUND, SCRIPT, VIDEO;

        /**
         * Returns the static field's current value, so it reflects the latest
         * InitializeZipDecoders or Reset.
         */
        public static ZipFile GetCorrespondingZipFile(Folder folder) {
            switch(folder) {
                case BACKGROUND:
                    return BACKGROUNDZIP;
                case FOREGROUND:
                    return FOREGROUNDZIP;
                case SOUND:
                    return SOUNDZIP;
                case SCRIPT:
                    return SCRIPTZIP;
                case VIDEO:
                    return VIDEOZIP;
                default:
                    return null;
            }
        }


        public static String GetFolderPrefix(Folder folder) {
            switch(folder) {
                case BACKGROUND:
                    return "background/";
                case FOREGROUND:
                    return "foreground/";
                case SOUND:
                    return "sound/";
                case SCRIPT:
                    return "script/";
                case VIDEO:
                    return "video/";
                default:
                    return null;
            }
        }
    }

}
