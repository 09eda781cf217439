/*
 * Holds the user-set preferences as public fields and moves them between SharedPreferences and
 * memory. The Activity constructor reads every key, and save() clears the store and writes every
 * key back, so both key lists and their value types must stay in step. copy() first compares an
 * incoming object with the current one and ORs a bit into changeFlags for each group that differs;
 * only then does it overwrite the fields. reset() and the copy constructor are built on copy().
 * Objects made without an Activity have no prefs, so save() and saveLastSize() need the object
 * loaded by the Activity constructor.
 */
package app.board;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;

import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

/** Class maintaining the user-set (global) property values.
    They are saved in between games and returned upon restart.
    
    The defaults are set as initializers on the fields.
*/

public class Settings
{
    public int boardWidth = 9;
    public int boardHeight = 9;
    public int handicap = 0;
    public Ruleset ruleSet = Ruleset.CHINESE;
    public TimeControl timeSystem = TimeControl.STOPWATCH;
    /**
     * Stored as the ordinal of a Stone constant rather than as the constant itself; the default is
     * the ordinal of Stone.EMPTY.
     */
    public int computerPlayer = Stone.EMPTY.ordinal();
    public float fontSize = 10.0f;
    public int font = 0;
    public int fontType = 0;
    public float dragOffset = 5.0f;
    public float komi = 7.5f;
    public float buttonHeight = 1.0f;
    public boolean hideResignButton = false;
    public boolean buttonsAboveBar = false;
    public int graphicsStyle = 0;
    public int treeStyle = 2;
    public float lineSize = 1.0f;
    public float hoshiSize = 1.0f;
    public float aspectRatio = 1.07f;
    public boolean adjustBrightnessAndContrast = false;
    public int brightness = 10;
    public int contrast = 10;
    public int soundId = 0;
    public int soundVolume = 1;
    public int soundPitch = 6;
    public int replayPause = 1000;
    public int timeoutOption = 0;
    public boolean clockBeeps = true;
    public boolean replaySound = false;
    public boolean snapToGrid = true;
    public boolean twoClick = false;
    public boolean highlightLines = false;
    public boolean highlightCoordinates = true;
    public int axisOrigin = 0;
    public boolean invertColors = false;
    public boolean oneColor = false;
    public boolean sgfAxis = false;
    public boolean hideCoordinates = false;
    public boolean showDebugTab = false;
    public boolean showLastMove = true;
    public boolean showNextMove = false;
    public boolean purgeIllegal = true;
    public boolean gtpIo = false;
    public boolean gtpEr = false;
    public boolean autoReply = true;
    public boolean autoContinue = true;
    public boolean search = false;
    public boolean autoSearch = true;
    /**
     * Null until the Activity constructor or copy() fills it. save() and addEngine() call methods
     * on it, so they need it to be non-null.
     */
    public ArrayList<EngineEntry> engines = null;
    public int currentEngine = 0;
    public String analysisParams = "";
    public String sgfDir = null;
    public String sgfDefs = null;
    public final String[] playerNames = {"", ""};
    public String locale = null;
    public String searchDb = "default";
    public int screenOrient = 0;
    public int lastBarWidth = -1;
    public int lastSvHeight = -1;
    /**
     * Bitmask filled by copy(), where each bit marks a group of fields that differed. For example,
     * 0x800 marks fullScreen or screenOrient, and 0x8 marks the engine list or currentEngine.
     * Loading and saving never touch it.
     */
    public int changeFlags;
    public boolean showAds = true;
    public boolean showTips = true; // show 'do you know' tips
    public boolean keepScreenOn = false; // should the display stay on?
    public boolean openFilesLocked = true;
    public boolean fullScreen = false;
    public boolean capSpeed = true;
    public int runCount = 0;  // number of times program was run
    public int tipNr = 0;  // counter used for displaying do-you-knows
    public boolean doNotInstallAgain = false;
    public boolean recoverUnmodified = false;
    /**
     * isScoring and flags are not loaded, not saved and not transferred by copy().
     */
    public boolean isScoring = false;
    public int flags = 0;
    /**
     * Set only by the Activity constructor. copy() does not transfer it, so default and copied
     * objects keep null here.
     */
    public SharedPreferences prefs = null;

    /** Loads the stored preferences; the field defaults are used for missing keys */
    @SuppressLint("CommitPrefEdits")
    public Settings(Activity activity)
    {
        changeFlags = 0;
        // get the stored values of all preferences
        prefs = activity.getPreferences(0); // get past settings
        // Each read must use the same get type as the matching put in save(); a key stored as
        // another type makes the getter throw ClassCastException. The field initializers have
        // already run at this point, which lets each field act as its own fallback.
        boardWidth       = prefs.getInt("boardWidth",     boardWidth);
        boardHeight      = prefs.getInt("boardHeight",    boardHeight);
        brightness       = prefs.getInt("brightness",     brightness);
        contrast         = prefs.getInt("contrast",       contrast);
        handicap         = prefs.getInt("handicap",       handicap);
        computerPlayer   = prefs.getInt("computerPlayer", computerPlayer);
        font             = prefs.getInt("font",           font);
        fontType         = prefs.getInt("fontType",       fontType);
        graphicsStyle    = prefs.getInt("graphicsStyle",  graphicsStyle);
        treeStyle        = prefs.getInt("treeStyle",      treeStyle);
        soundId          = prefs.getInt("soundId",        soundId);
        soundVolume      = prefs.getInt("soundVolume",    soundVolume);
        soundPitch       = prefs.getInt("soundPitch",     soundPitch);
        replayPause      = prefs.getInt("replayPause",    replayPause);
        screenOrient     = prefs.getInt("screenOrient",   screenOrient);
        lastBarWidth     = prefs.getInt("lastBarWidth",   lastBarWidth);
        lastSvHeight     = prefs.getInt("lastSvHeight",   lastSvHeight);
        timeoutOption    = prefs.getInt("timeoutOption",  timeoutOption);
        lineSize         = prefs.getFloat("lineSize",     lineSize);
        hoshiSize        = prefs.getFloat("hoshiSize",    hoshiSize);
        aspectRatio      = prefs.getFloat("aspectRatio",  aspectRatio);
        fontSize         = prefs.getFloat("fontSize",     fontSize);
        // The short key "ho" holds dragOffset. It must stay identical in save().
        dragOffset       = prefs.getFloat("ho",           dragOffset);
        komi             = prefs.getFloat("komi",         komi);
        buttonHeight     = prefs.getFloat("buttonHeight", buttonHeight);
        adjustBrightnessAndContrast = prefs.getBoolean("adjustBrightnessAndContrast", adjustBrightnessAndContrast);
        showDebugTab     = prefs.getBoolean("showDebugTab", showDebugTab);
        showLastMove     = prefs.getBoolean("showLastMove", showLastMove);
        showNextMove     = prefs.getBoolean("showNextMove", showNextMove);
        purgeIllegal     = prefs.getBoolean("purgeIllegal", purgeIllegal);
        gtpIo            = prefs.getBoolean("gtpIo",        gtpIo);
        gtpEr            = prefs.getBoolean("gtpEr",        gtpEr);
        autoReply        = prefs.getBoolean("autoReply",    autoReply);
        autoContinue     = prefs.getBoolean("autoContinue", autoContinue);
        search           = prefs.getBoolean("search",       search);
        autoSearch       = prefs.getBoolean("autoSearch",   autoSearch);
        snapToGrid       = prefs.getBoolean("snapToGrid",   snapToGrid);
        twoClick         = prefs.getBoolean("twoClick",     twoClick);
        highlightLines   = prefs.getBoolean("highlightLines",      highlightLines);
        highlightCoordinates = prefs.getBoolean("highlightCoordinates", highlightCoordinates);
        hideCoordinates  = prefs.getBoolean("hideCoordinates", hideCoordinates);
        hideResignButton = prefs.getBoolean("hideResignButton", hideResignButton);
        buttonsAboveBar  = prefs.getBoolean("buttonsAboveBar", buttonsAboveBar);
        clockBeeps       = prefs.getBoolean("clockBeeps",  clockBeeps);
        replaySound      = prefs.getBoolean("replaySound", replaySound);
        axisOrigin       = prefs.getInt("axisOrigin",       axisOrigin);
        // invertColors and oneColor are never persisted, so they are always false after loading.
        invertColors = false; oneColor = false;
        sgfAxis          = prefs.getBoolean("sgfAxis",      sgfAxis);
        // The stored number indexes values() directly. Reordering or removing TimeControl or
        // Ruleset constants changes or breaks what the saved numbers mean.
        int intTimeSystem= prefs.getInt("timeSystem",       timeSystem.ordinal());
        timeSystem = TimeControl.values()[intTimeSystem];
        // These arrays belong to the enum constant itself, so loading overwrites them for every
        // holder of that constant. Missing keys give 0, 5 and 1, not the current array values.
        for(int i=0; i<timeSystem.seconds.length; i++) {
            timeSystem.seconds[i] = prefs.getInt("mainTime"+i, 0);
            timeSystem.periods[i] = prefs.getInt("reserveTime"+i, 5);
            timeSystem.stones[i]  = prefs.getInt("reserveUnits"+i, 1);
        }
        timeSystem.dual = prefs.getBoolean("asymmetrical", false);
        int intRuleSet   = prefs.getInt("rules",            ruleSet.ordinal());
        ruleSet = Ruleset.values()[intRuleSet];
        // With no stored key, the fallback is the running activity's storageDir, or null when
        // MainActivity.instance is not set.
        sgfDir           = prefs.getString("sgfDir", MainActivity.instance!=null ? MainActivity.instance.storageDir : sgfDir);
        sgfDefs          = prefs.getString("sgfDefs", sgfDefs);
        int n            = prefs.getInt("nEngines", 0);
        currentEngine    = prefs.getInt("currentEngine", 0);
        // A stored index outside the list falls back to 0; for example, 3 with two engines becomes
        // 0. With no engines it is also 0, even though nothing exists to select.
        if(currentEngine >= n) currentEngine = 0;
        // After this constructor, engines is never null, which save() relies on.
        engines          = new ArrayList<>(n);
        for(int i=0; i<n; i++) {
            String w = "engine_" + i;
            // Keys map to fields the way save() writes them: _fullPath goes to path and _type goes
            // to profile.
            engines.add(new EngineEntry(prefs.getString(w+"_name", ""),
                                         prefs.getString(w+"_version", ""),
                                         prefs.getString(w+"_fullPath", ""),
                                         prefs.getString(w+"_workDir", ""),
                                         prefs.getString(w+"_arguments", ""),
                                         prefs.getString(w+"_gtpInit", ""),
                                         prefs.getInt(w+"_minLevel", 0),
                                         prefs.getInt(w+"_maxLevel", 0),
                                         prefs.getInt(w+"_level", 0),
                                         prefs.getInt(w+"_type", 0)) );
        }
        playerNames[0]   = prefs.getString("blackName",     playerNames[0]);
        playerNames[1]   = prefs.getString("whiteName",     playerNames[1]);
        showAds          = prefs.getBoolean("showAds", showAds);
        showTips         = prefs.getBoolean("showTips", showTips);
        keepScreenOn     = prefs.getBoolean("keepScreenOn", keepScreenOn);
        openFilesLocked  = prefs.getBoolean("openFilesLocked", openFilesLocked);
        fullScreen       = prefs.getBoolean("fullScreen", fullScreen);
        capSpeed         = prefs.getBoolean("capSpeed", capSpeed);
        analysisParams   = prefs.getString("ap", analysisParams);
        locale           = prefs.getString("locale", locale);
        searchDb         = prefs.getString("searchDb", searchDb);
        runCount         = prefs.getInt("runCount", runCount);
        // runCount is bumped and written at once, without save(), so each construction counts one
        // run. A stored 4 leaves 5 in both the field and the store.
        prefs.edit().putInt("runCount", ++runCount).apply();
        tipNr            = prefs.getInt("tipNr", tipNr);
        doNotInstallAgain = prefs.getBoolean("doNotInstallAgain", doNotInstallAgain);
    }

    /** Default settings; used by reset() */
    public Settings() {
        // Only the field initializers and sgfDir apply here; prefs and engines stay null.
        changeFlags      = 0;
        sgfDir           = MainActivity.instance!=null ? MainActivity.instance.storageDir : null;
    }

    /** Copy of another Settings object, with no change flags set */
    public Settings(Settings other) {
        // copy() sees a null list and builds a fresh one. This object's list is therefore separate
        // from other's, though it holds the same EngineEntry objects. changeFlags is cleared
        // afterwards because copy() sets 0x8 for every entry it adds.
        engines          = null;
        copy(other, this);
        changeFlags      = 0;
    }

    public void reset()
    { 
        // The snapshot must be taken first. Copying the engine-less defaults empties this object's
        // non-empty engine list in place, while del keeps its own list with the same entries, so
        // engines can be put back. runCount, tipNr, analysisParams, engines, currentEngine and
        // computerPlayer survive the reset.
        Settings del = new Settings(this);
        copy(new Settings(), this);
        runCount = del.runCount;
        tipNr = del.tipNr;
        analysisParams = del.analysisParams;
        engines = del.engines;
        currentEngine = del.currentEngine;
        // engines and currentEngine are back to their old values, so the bit copy() set for them
        // is dropped. The other change bits set by copy() remain.
        changeFlags &= ~0x8;
        computerPlayer = del.computerPlayer;
    }
    
    /** Save all preferences */ 
    public void save()
    {
        // Because of clear(), the store ends up holding exactly the keys written below. A key left
        // out here, such as one written by saveLastSize() or a dialog listener, would vanish on
        // the next save. Engine groups beyond the new nEngines are removed the same way.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putInt("boardWidth",        boardWidth);
        editor.putInt("boardHeight",       boardHeight);
        editor.putInt("brightness",        brightness);
        editor.putInt("contrast",          contrast);
        editor.putInt("handicap",          handicap);
        editor.putInt("computerPlayer",    computerPlayer);
        editor.putInt("fontType",          fontType);
        editor.putInt("font",              font);
        editor.putInt("graphicsStyle",     graphicsStyle);
        editor.putInt("treeStyle",         treeStyle);
        editor.putInt("soundId",           soundId);
        editor.putInt("soundVolume",       soundVolume);
        editor.putInt("soundPitch",        soundPitch);
        editor.putInt("replayPause",       replayPause);
        editor.putInt("screenOrient",      screenOrient);
        editor.putInt("lastBarWidth",      lastBarWidth);
        editor.putInt("lastSvHeight",      lastSvHeight);
        editor.putInt("timeoutOption",     timeoutOption);
        editor.putFloat("lineSize",        lineSize);
        editor.putFloat("hoshiSize",       hoshiSize);
        editor.putFloat("aspectRatio",     aspectRatio);
        editor.putFloat("komi",            komi);
        editor.putFloat("fontSize",        fontSize);
        editor.putFloat("ho",              dragOffset);
        editor.putFloat("buttonHeight",    buttonHeight);
        editor.putBoolean("adjustBrightnessAndContrast", adjustBrightnessAndContrast);
        editor.putBoolean("hideResignButton", hideResignButton);
        editor.putBoolean("buttonsAboveBar",  buttonsAboveBar);
        editor.putBoolean("showDebugTab",  showDebugTab);
        editor.putBoolean("showLastMove",  showLastMove);
        editor.putBoolean("showNextMove",  showNextMove);
        editor.putBoolean("purgeIllegal",  purgeIllegal);
        editor.putBoolean("gtpIo",         gtpIo);
        editor.putBoolean("gtpEr",         gtpEr);
        editor.putBoolean("autoReply",     autoReply);
        editor.putBoolean("autoContinue",  autoContinue);
        editor.putBoolean("search",        search);
        editor.putBoolean("autoSearch",    autoSearch);
        editor.putBoolean("snapToGrid",    snapToGrid);
        editor.putBoolean("twoClick",      twoClick);
        editor.putBoolean("highlightLines",          highlightLines);
        editor.putBoolean("highlightCoordinates",    highlightCoordinates);
        editor.putBoolean("clockBeeps",    clockBeeps);
        editor.putBoolean("replaySound",   replaySound);
        // A null value removes the key (the same holds for sgfDefs and locale), so the next load
        // falls back to the field's default.
        editor.putString("sgfDir",         sgfDir);
        editor.putString("sgfDefs",         sgfDefs);
        editor.putBoolean("hideCoordinates",  hideCoordinates);
        editor.putInt("axisOrigin",        axisOrigin);
        editor.putBoolean("sgfAxis",       sgfAxis);
        editor.putInt("timeSystem",        timeSystem.ordinal());
        for(int i=0; i<timeSystem.seconds.length; i++) {
            editor.putInt("mainTime"+i,    (int)timeSystem.seconds[i]);
            editor.putInt("reserveTime"+i, (int)timeSystem.periods[i]);
            editor.putInt("reserveUnits"+i, timeSystem.stones[i]);
        }
        editor.putBoolean("asymmetrical", timeSystem.dual);
        editor.putInt("rules",             ruleSet.ordinal());
        // nEngines tells the constructor how many engine_i groups to read back.
        int n = engines.size();
        editor.putInt("nEngines", n);
        for(int i=0; i<n; i++) {
            String w = "engine_" + i;
            // The pairing must match the argument order of EngineEntry in the constructor.
            editor.putString(w+"_name", engines.get(i).name);
            editor.putString(w+"_version", engines.get(i).version);
            editor.putString(w+"_fullPath", engines.get(i).path);
            editor.putString(w+"_workDir", engines.get(i).workDir);
            editor.putString(w+"_arguments", engines.get(i).arguments);
            editor.putString(w+"_gtpInit", engines.get(i).gtpInit);
            editor.putInt(w+"_minLevel", engines.get(i).minLevel);
            editor.putInt(w+"_maxLevel", engines.get(i).maxLevel);
            editor.putInt(w+"_level", engines.get(i).level);
            editor.putInt(w+"_type", engines.get(i).profile);
        }
        editor.putInt("currentEngine", currentEngine);
        editor.putString("blackName",      playerNames[0]);
        editor.putString("whiteName",      playerNames[1]);
        editor.putBoolean("showAds",       showAds);
        editor.putBoolean("showTips",      showTips);
        editor.putBoolean("keepScreenOn",  keepScreenOn);
        editor.putBoolean("openFilesLocked",openFilesLocked);
        editor.putBoolean("fullScreen",    fullScreen);
        editor.putBoolean("capSpeed",      capSpeed);
        editor.putString("ap",             analysisParams);
        editor.putString("locale",         locale);
        editor.putString("searchDb",       searchDb);
        editor.putInt   ("runCount",       runCount);
        editor.putInt   ("tipNr",          tipNr);
        editor.putBoolean("doNotInstallAgain", doNotInstallAgain);
        // apply() updates the in-memory store at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }
    
    /**
     * Writes only the two layout sizes, without rewriting everything, and keeps them in the fields
     * for a later full save. A negative value means unknown and is not stored. If both are
     * negative, nothing is written.
     */
    public void saveLastSize(int width, int height)
    {
        if(width>=0 || height>=0) {
            SharedPreferences.Editor edit = prefs.edit();
            // The assignment inside the call updates the field and the stored value together.
            if(width>=0) edit.putInt("lastBarWidth", lastBarWidth = width);
            if(height>=0) edit.putInt("lastSvHeight", lastSvHeight = height);
            edit.apply();
        }
    }

    /** Find out what has changed from 'new' to 'old' Settings object,
        and copy new content into the old-Settings structure.
        
        Setting change flags of what changed.
    */

    public final void copy(Settings newC, Settings oldC)
    {
        // The result starts from newC's own flags. Every comparison below must run before any
        // field is overwritten; otherwise oldC would already equal newC and no bit would be set.
        oldC.changeFlags = newC.changeFlags;
        if(oldC.axisOrigin != newC.axisOrigin) oldC.changeFlags |= 0x200000;
        if(oldC.invertColors != newC.invertColors) oldC.changeFlags |= 0x400000;
        if(oldC.oneColor != newC.oneColor) oldC.changeFlags |= 0x400000;
        if(oldC.hideCoordinates != newC.hideCoordinates) oldC.changeFlags |= 0x10000;
        // Floats are compared with !=, so any tiny difference in aspectRatio, lineSize, hoshiSize,
        // komi, fontSize or buttonHeight counts as a change.
        if(oldC.aspectRatio != newC.aspectRatio) oldC.changeFlags |= 0x20000;
        if(oldC.lineSize != newC.lineSize)  oldC.changeFlags |= 0x40000;
        if(oldC.hoshiSize != newC.hoshiSize) oldC.changeFlags |= 0x80000;
        // Several settings share one bit: a change in any of graphicsStyle,
        // adjustBrightnessAndContrast, brightness or contrast sets 0x4000.
        if(oldC.graphicsStyle != newC.graphicsStyle) oldC.changeFlags |= 0x4000;
        if(oldC.adjustBrightnessAndContrast != newC.adjustBrightnessAndContrast) oldC.changeFlags |= 0x4000;
        if(oldC.brightness != newC.brightness) oldC.changeFlags |= 0x4000;
        if(oldC.contrast != newC.contrast) oldC.changeFlags |= 0x4000;
        if(oldC.treeStyle != newC.treeStyle) oldC.changeFlags |= 0x8000;
        if(oldC.showDebugTab != newC.showDebugTab) oldC.changeFlags |= 0x4;
        if(oldC.search != newC.search) oldC.changeFlags |= 0x1000000;
        if(oldC.currentEngine != newC.currentEngine) oldC.changeFlags |= 0x8;
        if(oldC.komi  !=  newC.komi) oldC.changeFlags |= 0x40;
        if(oldC.showAds  !=  newC.showAds) oldC.changeFlags |= 0x80;
        if(oldC.showTips != newC.showTips) oldC.changeFlags |= 0x100;
        if(oldC.keepScreenOn != newC.keepScreenOn) oldC.changeFlags |= 0x200;
        if(oldC.showLastMove != newC.showLastMove || oldC.showNextMove != newC.showNextMove) oldC.changeFlags |= 0x100000;
        if(oldC.hideResignButton != newC.hideResignButton || oldC.buttonsAboveBar != newC.buttonsAboveBar ||
           oldC.buttonHeight != newC.buttonHeight) oldC.changeFlags |= 0x400;
        if(oldC.fullScreen != newC.fullScreen || oldC.screenOrient != newC.screenOrient) oldC.changeFlags |= 0x800;
        if(oldC.timeoutOption != newC.timeoutOption || oldC.capSpeed != newC.capSpeed) oldC.changeFlags |= 0x800000;
        if(oldC.font != newC.font || oldC.fontSize != newC.fontSize || oldC.fontType != newC.fontType) oldC.changeFlags |= 0x1;
        if(oldC.soundId != newC.soundId || oldC.soundVolume != newC.soundVolume || oldC.soundPitch != newC.soundPitch ||
           oldC.clockBeeps != newC.clockBeeps || oldC.replaySound != newC.replaySound) oldC.changeFlags |= 0x2000;
        if(oldC.ruleSet != newC.ruleSet || oldC.boardWidth != newC.boardWidth || oldC.boardHeight != newC.boardHeight || oldC.handicap != newC.handicap)
            oldC.changeFlags |= 0x20;
        if(oldC.computerPlayer != newC.computerPlayer ||
           !oldC.playerNames[0].equals(newC.playerNames[0]) || !oldC.playerNames[1].equals(newC.playerNames[1]))
            oldC.changeFlags |= 0x1000;
        boolean t;
	    // Time control is judged in this order: a set changed flag wins and is reset here; a null
	    // new value counts as changed; the same constant counts as unchanged; a different ordinal
	    // counts as changed. Otherwise, the first three entries of each array and dual are
	    // compared. Because the arrays live on the constant, edits to the same constant show up
	    // only through changed.
	    TimeControl st = oldC.timeSystem, so = newC.timeSystem;
	    if(st.changed) { t = true; st.changed = false; }
	    else if(so == null) t = true;
	    else if(so == st) t = false;
	    else if(st.ordinal() != so.ordinal()) t = true;
	    else {
	        t = false;
	        for(int j=0; j<3; j++) {
	            if(st.seconds[j] != so.seconds[j] ||
	               st.periods[j] != so.periods[j] ||
	               st.stones[j]  != so.stones[j]) { t=true; break; }
	        }
	        if(st.dual != so.dual) t = true;
	    }
        if(t) oldC.changeFlags |= 0x10;
        oldC.boardWidth       = newC.boardWidth;
        oldC.boardHeight      = newC.boardHeight;
        oldC.handicap         = newC.handicap;
        oldC.computerPlayer   = newC.computerPlayer;
        oldC.fontSize         = newC.fontSize;
        oldC.fontType         = newC.fontType;
        oldC.font             = newC.font;
        oldC.graphicsStyle    = newC.graphicsStyle;
        oldC.treeStyle        = newC.treeStyle;
        oldC.soundId          = newC.soundId;
        oldC.soundVolume      = newC.soundVolume;
        oldC.soundPitch       = newC.soundPitch;
        oldC.replayPause      = newC.replayPause;
        oldC.clockBeeps       = newC.clockBeeps;
        oldC.replaySound      = newC.replaySound;
        oldC.screenOrient     = newC.screenOrient;
        // When fullScreen or screenOrient changed, bit 0x800 is set, either above or already in
        // newC.changeFlags. The layout sizes then become -1, meaning unknown, so old measurements
        // are not reused.
        oldC.lastBarWidth     = (oldC.changeFlags & 0x800) != 0 ? -1 : newC.lastBarWidth;
        oldC.lastSvHeight     = (oldC.changeFlags & 0x800) != 0 ? -1 : newC.lastSvHeight;
        oldC.lineSize         = newC.lineSize;
        oldC.hoshiSize        = newC.hoshiSize;
        oldC.aspectRatio      = newC.aspectRatio;
        oldC.adjustBrightnessAndContrast = newC.adjustBrightnessAndContrast;
        oldC.brightness       = newC.brightness;
        oldC.contrast         = newC.contrast;
        oldC.dragOffset       = newC.dragOffset;
        oldC.komi             = newC.komi;
        oldC.buttonHeight     = newC.buttonHeight;
        oldC.sgfDir           = newC.sgfDir;
        oldC.sgfDefs          = newC.sgfDefs;
        oldC.showDebugTab     = newC.showDebugTab;
        oldC.showLastMove     = newC.showLastMove;
        oldC.showNextMove     = newC.showNextMove;
        oldC.purgeIllegal     = newC.purgeIllegal;
        oldC.gtpIo            = newC.gtpIo;
        oldC.gtpEr            = newC.gtpEr;
        oldC.autoReply        = newC.autoReply;
        oldC.autoContinue     = newC.autoContinue;
        oldC.search           = newC.search;
        oldC.autoSearch       = newC.autoSearch;
        oldC.snapToGrid       = newC.snapToGrid;
        oldC.twoClick         = newC.twoClick;
        oldC.highlightLines        = newC.highlightLines;
        oldC.highlightCoordinates  = newC.highlightCoordinates;
        oldC.hideCoordinates  = newC.hideCoordinates;
        oldC.hideResignButton = newC.hideResignButton;
        oldC.buttonsAboveBar  = newC.buttonsAboveBar;
        oldC.axisOrigin       = newC.axisOrigin;
        oldC.invertColors     = newC.invertColors;
        oldC.oneColor         = newC.oneColor;
        oldC.sgfAxis          = newC.sgfAxis;
        // This is a shared enum constant, so both objects see the same time arrays afterwards.
        oldC.timeSystem       = newC.timeSystem;
        oldC.ruleSet          = newC.ruleSet;
        // The engine list is synced by reference. With equal sizes, only entries that are not the
        // same object are replaced; with different sizes, the list is emptied and refilled. Each
        // add or replace sets 0x8: old [A,B] with new [A,C] replaces index 1, while old [A] with
        // new [A,B] clears the list and re-adds both. A null new list counts as empty.
        int nis = newC.engines==null ? 0 : newC.engines.size();
        if(oldC.engines==null) oldC.engines = new ArrayList<>(nis);
        else if(oldC.engines.size() != nis) oldC.engines.clear();
        for(int i=0; i<nis; i++) {
            if(i >= oldC.engines.size()) { oldC.engines.add(newC.engines.get(i)); oldC.changeFlags |= 0x8; continue; }
            if(newC.engines.get(i) != oldC.engines.get(i)) { oldC.engines.set(i, newC.engines.get(i)); oldC.changeFlags |= 0x8; }
        }
        oldC.currentEngine    = newC.currentEngine;
        // playerNames is a final array, so the names are copied element by element and the arrays
        // are never shared.
        oldC.playerNames[0]   = newC.playerNames[0];
        oldC.playerNames[1]   = newC.playerNames[1];
        oldC.showAds          = newC.showAds;
        oldC.showTips         = newC.showTips;
        oldC.keepScreenOn     = newC.keepScreenOn;
        oldC.openFilesLocked  = newC.openFilesLocked;
        oldC.fullScreen       = newC.fullScreen;
        oldC.timeoutOption    = newC.timeoutOption;
        oldC.capSpeed         = newC.capSpeed;
        oldC.analysisParams   = newC.analysisParams;
        oldC.locale           = newC.locale;
        oldC.searchDb         = newC.searchDb;
        oldC.runCount         = newC.runCount;
        oldC.tipNr            = newC.tipNr;
        oldC.doNotInstallAgain = newC.doNotInstallAgain;
    }

    /**
     * Replaces the first entry for which sameAs holds, or appends the engine, and makes the result
     * current; with three non-matching engines, the new one goes to index 3. The change stays in
     * memory until save().
     */
    public void addEngine(EngineEntry engine)
    {
        for(int i=0; i<engines.size(); i++) {
            if(engine.sameAs(engines.get(i))) { // overwrite existing entry
                MainActivity.showResourceMessage(R.string.DuplicateEntryFound);
                engines.set(i, engine);
                currentEngine = i;
                // Nulling the parameter marks that the engine was stored, so the append below is
                // skipped.
                engine = null;
                break;
            }
        }
        if(engine != null) {
            engines.add(engine);
            currentEngine = engines.size() - 1;
        }
    }
}
