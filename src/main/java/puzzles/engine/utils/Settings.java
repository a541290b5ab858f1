package puzzles.engine.utils;

import com.zentenia.util.SettingsHelper;

/**
 * The engine's name for the app settings; the same store as SettingsHelper.
 */
public class Settings extends SettingsHelper {
}
