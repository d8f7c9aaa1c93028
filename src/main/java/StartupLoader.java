/**
 * Loads, one sheet a step while a stage loads, the resident sheets listed in LevelStats.records
 * (the two heroes and the sheets play draws without an entity asking for them). Sheets already
 * loaded are kept. Pack "/2" is open while advanceLoad runs.
 */
final class StartupLoader {
    static boolean loadComplete;
    /**
     * Index of the next LevelStats.records entry to inspect; resetLoader sets it back to 0.
     */
    private static int next;

    static void resetLoader() {
        next = 0;
    }

    static void advanceLoad() {
        // Each call loads at most one missing sheet and returns. Loaded sheets are skipped within
        // the same call, and once next passes the end, calls do nothing.
        while (next < LevelStats.records.length) {
            int id = LevelStats.records[next++];
            if (GameEngine.sprites[id] == null) {
                SpriteSheet sheet = GameEngine.loadSprite(id);
                // All modules are cut in palette 0 before releaseData, which keeps the PNG only
                // for multi-palette sheets.
                sheet.buildImages(0, 0, -1, -1);
                sheet.releaseData();
                if (id == 1) {
                    sheet.setFrameSet(0, LevelStats.frameSetA);
                    sheet.setFrameSet(1, LevelStats.frameSetB);
                    sheet.setFrameSet(2, LevelStats.frameSetC);
                    sheet.setFrameSet(3, LevelStats.frameSetD);
                    sheet.setFrameSet(4, LevelStats.frameSetE);
                }
                GameEngine.sprites[id] = sheet;
                return;
            }
        }
    }

    /** Stage sheets may be kept across a stage change and dropped when a stage does not need them. */
    static boolean isStageSheet(int id) {
        // Any id not listed in records counts as a stage sheet.
        for (int i = 0; i < LevelStats.records.length; i++) {
            if (LevelStats.records[i] == id) {
                return false;
            }
        }
        return true;
    }
}
