/*
 * Loads localized strings from a resource laid out as a short locale count and a short string
 * count, a UTF code and name for each locale, then one block of stringCount UTF strings per
 * locale. Only the selected locale's block is kept in strings. The locale comes from the
 * platform's microedition.locale on first load, can be changed with setLocale, and is saved and
 * restored as a short.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable {
    public static int locale = -1;
    public static int stringCount = 0;
    public static int localeCount = 0;
    public static String[] localeCodes;
    public static String[] localeNames;
    public static String[] strings;
    public static String resourcePath;

    public StringTable() {
    }

    public static void load(String path) {
        resourcePath = path;
        InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream(path);
        DataInputStream input = new DataInputStream(resourceStream);

        // Any IOException ends loading silently, leaving strings filled only as far as reading
        // got; the stream is closed either way.
        try {
            localeCount = input.readShort();
            stringCount = input.readShort();
            // The arrays are allocated on the first load only, and reused when setLocale reloads.
            if (localeCodes == null) {
                localeCodes = new String[localeCount];
                localeNames = new String[localeCount];
                strings = new String[stringCount];
            }

            int localeIndex;
            for(localeIndex = 0; localeIndex < localeCodes.length; ++localeIndex) {
                localeCodes[localeIndex] = input.readUTF();
                localeNames[localeIndex] = input.readUTF();
            }

            if (locale == -1) {
                selectLocale();
            }

            // Every locale's block is read in turn; only the selected one is kept.
            for(localeIndex = 0; localeIndex <= locale; ++localeIndex) {
                for(int stringIndex = 0; stringIndex < stringCount; ++stringIndex) {
                    String text = input.readUTF();
                    if (localeIndex == locale) {
                        strings[stringIndex] = text;
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }

    }

    public static void selectLocale() {
        String property = System.getProperty("microedition.locale");

        for(int index = 0; index < localeCount; ++index) {
            // The first locale whose code is a prefix of the platform value wins; if none matches,
            // locale 0 is used.
            if (property.startsWith(localeCodes[index])) {
                locale = index;
                break;
            }
        }

        if (locale == -1) {
            locale = 0;
        }

    }

    public static void setLocale(int newLocale) {
        locale = newLocale;
        load(resourcePath);
    }

    public static void readLocale(DataInputStream input) throws IOException {
        try {
            // Only sets locale; strings are not reloaded here.
            locale = input.readShort();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void writeLocale(DataOutputStream output) {
        try {
            output.writeShort(locale);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
