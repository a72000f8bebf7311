package util;

public final class FileUtils {
    public static String concat(String first, String second) {
        return first + second;
    }
}
