package app.board;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import nl.evmera.gridmaster.MainActivity;

/**
 * Android view component that displays {@link Game}.<br/>
 * Runs in the GUI thread.
 */
public class BoardView extends View
{
  /**
   * Both ordinals index two-entry paint arrays, so they must be 0 and 1 in some order.
   */
  public static final int blackIndex = Stone.BLACK.ordinal();
  public static final int whiteIndex = Stone.WHITE.ordinal();

  // transformations for the orientation setting
  // BIT0 (swap axes), BIT1 (flip first axis), BIT2 (flip second axis)
  public static final int[] transforms = { 0, 4, 7, 3, 2, 6, 5, 1 };

  // geometry of the game tree drawing
  public int centerY, cellSize, stoneRadius, hitRadius;
  // [minX,maxX] restrict drawing of tree nodes horizontally,
  // [minY,maxY] restrict it vertically.
  public int maxX, minX, minY, maxY;
  public int labelOffset;
  public Bitmap patternBitmap;
  // fill of tree nodes in the color that stands out from the background
  public Paint stonePaint;
  /**
   * Color index whose tree nodes are filled; set by updateBackgroundColors.
   */
  public byte paletteIndex;
  /**
   * Property type applied when a SELECT selection completes; it also chooses the drag preview in
   * drawBoard.
   */
  public SgfDocument.PropertyType pendingAction;

  /**
   * Index into transforms, 0 to 7.
   */
  public int orientation = 0;
  public int boardStyle = 0;
  public int labelMode = 0;
  /**
   * Cap on the ratio between the two cell steps, from boardAspect, limited to 0.5 to 2;
   * inverseAspect is 1 / aspectLimit.
   */
  public float aspectLimit = 1.0f;
  public float inverseAspect = 1.0f;
  /**
   * True when boardAspect is negative: the cell ratio is then fixed instead of capped.
   */
  public boolean fixedAspect = false;
  public int outlinedColor = whiteIndex;
  public boolean invertColors = false, oneColor = false;
  public boolean useImages = true, usePattern = false, smallScale = false;
  public boolean showLastMove = true, showVariations = false;
  // flag indicates whether only the game tree is drawn
  public boolean renderOnly = false;
  // ratio of star point size and grid line width to cell size
  public float stoneSizeRatio = 0.0833f, gridWidthRatio = 0.028f;
  // desired scaling factor for text
  public float textScale = 1.5f;
  // indices of X and Y axes (dependent on orientation of board on screen)
  public int xAxis = 0, yAxis = 1;
  // horizontal and vertical distance between intersections (may be negative)
  public final int[] cellStep = { 1, 1 };
  // top-left board screen coordinates
  public final int[] origin = { 0, 0 };
  // bottom-right board screen coordinates
  public final int[] boardEnd = { 0, 0 };
  // board size (pairs of numbers)
  public final int[] boardSize = { 0, 0 };
  // stone radius on screen
  public float baseRadius = 0.0f;

  /**
   * True while a pointer is shown on the board.
   */
  public boolean dragging = false;
  /**
   * Shown drag position in board-axis order ([0] is screen y when the axes are swapped), including
   * the drag offset and snapping.
   */
  public final float[] touchPoint = { 0.0f, 0.0f };
  // offset between point touched and the position shown
  public final float[] dragOffset = { 0.0f, 0.0f };
  // whether the drag offset is still being adjusted
  public boolean adjustOffset = true;
  // whether the next tap on the same cell confirms the move
  public boolean tapPending = true;
  // last cell tapped with a pointer
  public final int[] lastTapCell = { 0, 0 };

  // dots per mm and mm per dot.
  public final float[] dotsPerMm = { 0.0f, 0.0f };
  public final float[] mmPerDot = { 0.0f, 0.0f };
  /**
   * The squared values convert squared pixel distances into mm² in onPointerMove.
   */
  public final float[] mmPerDotSq = { 0.0f, 0.0f };
  // board size on screen including the margin
  public final int[] boardRect = { 0, 0, 0, 0 };

  // main playing area following touch events
  public ClickMode viewMode = ClickMode.NORMAL;

  // selection state
  public int selectMode = 0;
  /**
   * Cell indices of a region; -1 in [0] means unset. In SHIFT mode selectEnd holds the source
   * cell.
   */
  public final int[] selectStart = { -1, -1 };
  public final int[] selectEnd = { -1, -1 };
  // shift-drag state
  public int shiftIndex = 2;
  /**
   * Text drawn at the drag position in SELECT mode; setViewMode clears it.
   */
  public String selectText = null;

  public SoundPlayer soundPlayer = null;

  // color adjustment
  public boolean adjustColors = true;
  /**
   * Color adjustment for paints and bitmaps: channel * colorScale + colorOffset.
   */
  public float colorScale = 1.0f, colorOffset = 0.0f;

  // values for the overhead branch information
  public int[] upperEnvelope = null, lowerEnvelope = null;

  /**
   * Only the blackIndex and whiteIndex slots are created.
   */
  public final Paint[] coordPaints = { null, null, null, null };
  public Paint highlightPaint = null;
  public Paint lineOutlinePaint = null;

  // game-tree selection state
  public boolean touchDown = false, pressed = false;
  /**
   * Screen position of the last tree tap; drawNode selects the node within hitRadius of it.
   */
  public final int[] pressPoint = { 0, 0 };
  public SgfDocument.GameNode selectedNode = null;

  /**
   * Offset from a stone bitmap's top-left corner to its center.
   */
  public int stoneInset = 0;
  /**
   * -1 forces updateAssets to rebuild.
   */
  public int cachedStoneSize = -1, cachedBoardSize = -1;
  public Shader patternShader = null;
  public Matrix shaderMatrix = null;
  // timestamp of last (potential) touch event
  public long lastTouchTime = 0L;

  /**
   * Blocks pinching and one-finger panning until a pointer is lifted.
   */
  public boolean suppressTouch = false;
  /**
   * The next one-finger move rebases pinchCenter instead of panning.
   */
  public boolean ignoreNextMove = false;

  // zooming state
  public boolean zooming = false;
  // scaling factor updated by onTouchEvent
  public float zoomScale = 1.0f;
  // maximum and minimum scale factors (noted during pinching in and out)
  public float maxZoom = 1.0f, minZoom = 1.0f;
  /**
   * zoomStart times the pointer distance gives the new zoomScale; zoomInvScale is 1 / the baseline
   * distance.
   */
  public float zoomStart = 1.0f;
  public float zoomInvScale = 1.0f;

  // panning managed by onTouchEvent
  public final int[] pinchCenter = { 0, 0 };
  /**
   * Subtracted from the centered position in onDraw; positive values move the content left and up.
   */
  public final int[] panOffset = { 0, 0 };

  // internal copy of top-level model object
  public MainActivity mainActivity;
  /**
   * Copy of mainActivity.currentGame, refreshed in onDraw and handleTap.
   */
  public Game game;

  public Bitmap blackStoneBitmap, whiteStoneBitmap;
  public Bitmap blackStoneRaw, whiteStoneRaw;

  public int backgroundColor;
  public Paint gridPaint, cursorPaint, outlinePaint, selectionPaint, markerPaint;
  public Paint[] labelPaints;
  public Paint titlePaint, subtitlePaint;
  public Paint[] fillPaints, stonePaints, markPaints, scorePaints;
  public Paint[] territoryPaints, ghostPaints, textPaints, dotPaints;
  public Paint lineWorkPaint, fillPaint;

  // game node last drawn, screen size
  public Game.GameNode lastDrawn;
  /**
   * -1 until onSizeChanged runs; renderToBitmap overrides them for the duration of its call.
   */
  public int viewHeight, viewWidth, bottomY;

  // set of cells whose move numbers are drawn
  public BitGrid markerSet;
  // set of cells that are visible
  public BitGrid cellSet;
  // move numbers drawn per cell
  public short[] moveNumbers;

  /**
   * Initializes a {@link BoardView} with the specified Android context.
   *
   * @param context Android context.
   */
  public BoardView(Context context)
  {
    super(context);
    soundPlayer = new SoundPlayer(this);
    mainActivity = null;
    game = null;
    blackStoneBitmap = null;
    whiteStoneBitmap = null;
    blackStoneRaw = null;
    whiteStoneRaw = null;
    cachedStoneSize = -1;
    cachedBoardSize = -1;
    zooming = false;
    // 512 envelope columns, which drawBranches indexes modulo 512.
    upperEnvelope = new int[512];
    lowerEnvelope = new int[512];
    backgroundColor = 0xff000000;
    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    labelPaints = new Paint[2];
    for (int i = 0; i < 2; i++)
      labelPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
    titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaints = new Paint[ClickMode.LAST.ordinal()];
    for (int i = 0; i < ClickMode.LAST.ordinal(); i++)
      fillPaints[i] = new Paint(0);
    stonePaints = new Paint[5];
    for (int i = 0; i < 5; i++)
      stonePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
    markPaints = new Paint[3];
    for (int i = 0; i < 3; i++)
      markPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
    scorePaints = new Paint[2];
    for (int i = 0; i < 2; i++)
      scorePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
    territoryPaints = new Paint[2];
    for (int i = 0; i < 2; i++)
      territoryPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
    ghostPaints = new Paint[2];
    for (int i = 0; i < 2; i++)
      ghostPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
    // entries 0 and 2 share one paint
    textPaints = new Paint[5];
    textPaints[0] = textPaints[2] = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaints[1] = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaints[3] = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaints[4] = new Paint(Paint.ANTI_ALIAS_FLAG);
    // entries 0 and 3 as well as 1 and 2 share one paint
    dotPaints = new Paint[4];
    dotPaints[0] = dotPaints[3] = new Paint(Paint.ANTI_ALIAS_FLAG);
    dotPaints[1] = dotPaints[2] = new Paint(Paint.ANTI_ALIAS_FLAG);
    lineWorkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint = new Paint(0);
    coordPaints[blackIndex] = new Paint(Paint.ANTI_ALIAS_FLAG);
    coordPaints[whiteIndex] = new Paint(Paint.ANTI_ALIAS_FLAG);
    highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    lineOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // initialize values
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // 25.4 mm per inch. Example: 254 dpi gives 10 dots per mm, 0.1 mm per dot and 0.01 mm² per
    // squared dot.
    dotsPerMm[0] = metrics.xdpi / 25.4f;
    dotsPerMm[1] = metrics.ydpi / 25.4f;
    mmPerDot[0] = 1f / dotsPerMm[0];
    mmPerDot[1] = 1f / dotsPerMm[1];
    mmPerDotSq[0] = mmPerDot[0] * mmPerDot[0];
    mmPerDotSq[1] = mmPerDot[1] * mmPerDot[1];
    lastDrawn = null;
    viewHeight = -1;
    viewWidth = -1;
    bottomY = 0;
    selectText = null;
    // 32 by 32 cells; moveNumbers holds 32 * 32 = 1024 entries.
    markerSet = new BitGrid(32, 32);
    cellSet = new BitGrid(32, 32);
    moveNumbers = new short[1024];
    shaderMatrix = new Matrix();

    cursorPaint.setStyle(Paint.Style.STROKE);
    cursorPaint.setStrokeWidth(1);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(1);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(1);
    selectionPaint.setStyle(Paint.Style.STROKE);
    selectionPaint.setStrokeWidth(2);
    markerPaint.setStrokeWidth(1);
    labelPaints[0].setStrokeWidth(1);
    labelPaints[0].setTextAlign(Paint.Align.CENTER);
    labelPaints[1].setStrokeWidth(1);
    labelPaints[1].setTextAlign(Paint.Align.CENTER);
    markPaints[0].setStrokeWidth(4);
    markPaints[1].setStrokeWidth(4);
    markPaints[2].setStrokeWidth(4);
    markPaints[2].setTextAlign(Paint.Align.CENTER);
    markPaints[2].setTypeface(Typeface.MONOSPACE);
    for (Paint t : textPaints)
    {
      t.setTextAlign(Paint.Align.CENTER);
      t.setTypeface(Typeface.MONOSPACE);
    }
    titlePaint.setTextAlign(Paint.Align.CENTER);
    titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    subtitlePaint.setTextAlign(Paint.Align.CENTER);
    subtitlePaint.setTypeface(Typeface.SANS_SERIF);
    dotPaints[0].setTextAlign(Paint.Align.CENTER);
    dotPaints[1].setTextAlign(Paint.Align.CENTER);
    dotPaints[0].setStyle(Paint.Style.STROKE);
    dotPaints[1].setStyle(Paint.Style.STROKE);
    coordPaints[0].setTextAlign(Paint.Align.CENTER);
    coordPaints[1].setTextAlign(Paint.Align.CENTER);
    coordPaints[0].setStyle(Paint.Style.STROKE);
    coordPaints[1].setStyle(Paint.Style.STROKE);
    highlightPaint.setTextAlign(Paint.Align.CENTER);
    highlightPaint.setStyle(Paint.Style.STROKE);
    lineOutlinePaint.setTextAlign(Paint.Align.CENTER);
    lineOutlinePaint.setStyle(Paint.Style.STROKE);
    lineOutlinePaint.setStrokeWidth(1);
    ghostPaints[0].setStyle(Paint.Style.STROKE);
    ghostPaints[1].setStyle(Paint.Style.STROKE);
    // Needs every paint created above; it also sets both cached sizes to -1.
    refreshPaints();

    // scale title text relative to the width of a character
    titlePaint.setTextSize(100);
    // textScale is 100 divided by the width of "X" at size 100; onDraw sizes the title from it.
    textScale = 100f / titlePaint.measureText("X", 0, 1);
  }

  /**
   * Draws a tree node as a small circle at the given screen position.
   *
   * @param canvas
   *          canvas to draw on.
   * @param node
   *          node to draw.
   * @param x
   *          horizontal coordinate.
   * @param y
   *          vertical coordinate.
   * @param parentX
   *          horizontal coordinate of the parent.
   * @param parentY
   *          vertical coordinate of the parent.
   * @param margin
   *          horizontal envelope index.
   * @param depth
   *          move number of node.
   * @return vertical coordinate the node was drawn at.
   */
  public final int drawNode(Canvas canvas, SgfDocument.GameNode node, int x, int y,
    int parentX, int parentY, int margin, int depth)
  {
    // Beyond the right limit nothing is drawn and the envelope is left untouched; y comes back
    // unchanged.
    if (x > maxX)
      return y;

    // clip position against envelope
    if (y <= centerY)
    {
      // A node on or above the center line may not sit below the column's upper envelope. A node
      // below the center line may not sit above the lower envelope. Returning the clipped y lets
      // children line up with where the node actually went.
      if (y > upperEnvelope[margin])
        y = upperEnvelope[margin];
    }
    else if (y < lowerEnvelope[margin])
      y = lowerEnvelope[margin];

    // update the borders of the envelope
    upperEnvelope[margin] = Math.min(upperEnvelope[margin], y - cellSize);
    // Reserve one cell beyond this node on both sides, including for nodes left of minX, so
    // on-screen layout does not depend on how far the view is panned. Example: centerY 500,
    // cellSize 60, fresh column: a node at 500 sets upper to 440 and lower to 560, so the next
    // sibling above lands at 440 or higher.
    lowerEnvelope[margin] = Math.max(lowerEnvelope[margin], cellSize + y);

    // do not draw for nodes left off the screen
    if (x < minX)
      return y;

    // draw connector to parent
    if (node.parent != null)
      canvas.drawLine(parentX + stoneRadius, parentY, x - stoneRadius, y, lineOutlinePaint);

    // see if the node lies on-screen
    if ((y > minY) && (y < maxY) && (node.dataOffset <= 0))
    {
      // A node is drawn only if it is loaded and strictly inside the vertical limits; its
      // connector above is drawn regardless.
      Move move = node.getMove();
      // Only the color index chosen by updateBackgroundColors is filled; the other color is shown
      // just by the outline drawn below.
      if (move.color == paletteIndex)
        canvas.drawCircle(x, y, stoneRadius, stonePaint);

      if (labelMode == 1)
      {
        // draw coordinate
        if (move.isPlaced())
        {
          String text;
          int column = move.column;
          if (column >= 0)
          {
            // Column 8 gives 'I', which is bumped to 'J'. Every column from 8 on shifts by one, so
            // column 18 is 'T'.
            char letter = (char) (column + 'A');
            // the letter I is skipped
            if (letter >= 'I')
              letter++;
            text = String.valueOf(letter) + (move.row + 1);
          }
          else
            text = "";
          // Labels use the coordinate paint of the other color index so they contrast with the
          // node fill.
          canvas.drawText(text, x, labelOffset + y, coordPaints[(move.color ^ 1) & 1]);
        }
      }
      else if (labelMode == 2)
      {
        // draw move number
        canvas.drawText(String.valueOf(depth), x, labelOffset + y,
          coordPaints[(move.color ^ 1) & 1]);
      }

      canvas.drawCircle(x, y, stoneRadius, lineOutlinePaint);

      // A pending press selects the first drawn node whose center lies within hitRadius on both
      // axes. Clearing pressed keeps later nodes from taking the selection.
      if (pressed && (Math.abs(x - pressPoint[0]) <= hitRadius)
        && (Math.abs(y - pressPoint[1]) <= hitRadius))
      {
        pressed = false;
        selectedNode = node;
      }
      if (selectedNode == node)
        canvas.drawCircle(x, y, stoneRadius, highlightPaint);
    }
    return y;
  }

  /**
   * Refresh colors of all Paints.
   */
  public final void refreshPaints()
  {
    int selectionColor;
    int textColor;
    int fieldColor;
    int lineColor;
    int dimColor;
    int translucentColor;
    // Style 3 uses a grey palette with a white board; all other styles share one palette.
    if (boardStyle == 3)
    {
      selectionColor = 0xff404040;
      labelPaints[1].setColor(0xffc0c0c0);
      cursorPaint.setColor(0xffc0c0c0);
      textColor = 0xff808080;
      fieldColor = 0xffffffff;
      lineColor = 0xff808080;
      dimColor = 0xc0ffffff;
      translucentColor = 0x80b0b0b0;
    }
    else
    {
      labelPaints[1].setColor(0xffffffff);
      cursorPaint.setColor(0xffffffff);
      selectionColor = 0xffc00000;
      textColor = 0xff0060ff;
      fieldColor = 0xfff1b056;
      lineColor = 0xff4040ff;
      dimColor = 0xc0f1b056;
      translucentColor = 0x80ffffff;
    }
    selectionPaint.setColor(selectionColor);
    textPaints[4].setColor(textColor);
    for (int i = 0; i < ClickMode.LAST.ordinal(); i++)
      fillPaints[i].setColor(fieldColor);
    lineWorkPaint.setColor(lineColor);
    fillPaint.setColor(dimColor);
    highlightPaint.setColor(0xff4040ff);

    // secondary colors indexed by displayed color (black or white)
    int homeIndex = invertColors ? whiteIndex : blackIndex;
    // homeIndex is the slot that gets the black look. With invertColors the two looks trade slots,
    // so every paint indexed by color index follows the inversion.
    int awayIndex = invertColors ? blackIndex : whiteIndex;

    gridPaint.setColor(0xff101010);
    outlinePaint.setColor(0xff000000);
    markerPaint.setColor(0xff101010);
    labelPaints[0].setColor(0xff101010);
    stonePaints[homeIndex].setColor(0xff000000);
    stonePaints[awayIndex].setColor(0xffffffff);
    stonePaints[homeIndex + 2].setColor(0x80000000);
    stonePaints[awayIndex + 2].setColor(translucentColor);
    stonePaints[4].setColor(0x80808080);
    // oneColor gives white stones the black stone color, so both sides look alike.
    if (oneColor)
      stonePaints[whiteIndex].setColor(stonePaints[blackIndex].getColor());
    territoryPaints[homeIndex].setColor(0x68ffffff);
    territoryPaints[awayIndex].setColor(0x60000000);
    ghostPaints[homeIndex].setColor(0xc0707070);
    ghostPaints[awayIndex].setColor(0xd0d8d8d8);
    markPaints[homeIndex].setColor(0xff000000);
    markPaints[awayIndex].setColor(0xffffffff);
    markPaints[2].setColor(0x80808080);
    scorePaints[homeIndex].setColor(0x80000000);
    scorePaints[awayIndex].setColor(translucentColor);
    textPaints[homeIndex].setColor(0xff000000);
    textPaints[awayIndex].setColor(0xffffffff);
    // This reassigns slot 2 instead of setting a color. After this call slot 2 always refers to
    // the home paint, replacing the sharing with slot 0 made in the constructor.
    textPaints[2] = textPaints[homeIndex];
    textPaints[3].setColor(0xff808080);
    dotPaints[homeIndex].setColor(0xff000000);
    dotPaints[awayIndex].setColor(0xffffffff);
    coordPaints[blackIndex].setColor(0xff000000);
    coordPaints[whiteIndex].setColor(0xffffffff);

    // Resets the title, subtitle and line outline colors, which the tint pass below then adjusts.
    updateBackgroundColors();

    // Every tinted paint got its base color earlier in this call, so repeated calls do not
    // compound the adjustment.
    if (adjustColors)
    {
      tintPaint(gridPaint);
      tintPaint(cursorPaint);
      tintPaint(outlinePaint);
      tintPaint(selectionPaint);
      tintPaint(markerPaint);
      tintPaint(lineWorkPaint);
      tintPaint(fillPaint);
      tintPaint(titlePaint);
      tintPaint(subtitlePaint);
      for (Paint paint : labelPaints)
        tintPaint(paint);
      for (Paint paint : territoryPaints)
        tintPaint(paint);
      for (Paint paint : ghostPaints)
        tintPaint(paint);
      for (Paint paint : fillPaints)
        tintPaint(paint);
      for (Paint paint : stonePaints)
        tintPaint(paint);
      for (Paint paint : markPaints)
        tintPaint(paint);
      for (Paint paint : scorePaints)
        tintPaint(paint);
      for (int i = 0; i < textPaints.length; i++)
        if (i != 2) // slot 2 shares the home paint
          tintPaint(textPaints[i]);
      for (int i = 0; i < 2; i++) // slots 2 and 3 share these two paints
        tintPaint(dotPaints[i]);
    }

    // disable bitmaps so that they are redrawn
    cachedStoneSize = -1;
    cachedBoardSize = -1;
  }

  /**
   * Handles a tap at the current touch point.
   */
  public final void handleTap()
  {
    // Read afresh from the activity, as onDraw does.
    game = mainActivity.currentGame;

    // check whether touch falls on the board or elsewhere
    if (isNear(touchPoint[0], touchPoint[1], baseRadius))
    {
      // Cell indices: the column counts from origin and the row from boardEnd[1] back toward
      // origin, both rounded to the nearest intersection, with touchPoint in board-axis order.
      // Example: origin[0] 40, cellStep[0] 30, touchPoint[0] 101 gives round(61 / 30) = 2. A
      // negative step after a flip still yields non-negative indices on the board.
      int absolute[] = new int[] {
        Math.round((touchPoint[0] - origin[0]) / cellStep[0]),
        Math.round((boardEnd[1] - touchPoint[1]) / cellStep[1]) };
      if (game != null)
      {
        int mode = viewMode.ordinal();
        // mode is the ClickMode ordinal: 0 places moves or follows view navigation, 1 marks stones,
        // 2 selects a region and 3 shifts stones.
        if (mode == 0)
        {
          // place a move or navigate
          if (game.isOver())
            MainActivity.showResourceMessage(nl.evmera.gridmaster.R.string.GameIsOver);
          else
          {
            Game.GameNode node = game.current;
            SgfDocument.PropertyType view = SgfDocument.PropertyType.VW;
            SgfDocument.GameNode last = node.node;
            SgfDocument.PropertyList properties;
            boolean hasView;
            // VW on either the document node or the game node's own properties enables tap
            // navigation.
            if ((last != null) && ((properties = last.properties) != null)
              && properties.hasProperty(view))
              hasView = true;
            else
              hasView = (node.properties != null) && node.properties.hasProperty(view);

            // Navigation applies only to taps on cells outside the visible set, while a view is
            // active and no engine is running. cellSet was filled by drawCellHighlights during the
            // last draw. Every other tap plays a move.
            if (hasView && !cellSet.get(absolute[0], absolute[1])
              && cellSet.hasBits() && (mainActivity.engine == null))
            {
              // map N values with coordinate choices and hotspots
              boolean navigation;
              String text = game.current.node.properties.getLabelText(absolute[0], absolute[1]);
              // A label on the tapped cell that starts with v, ^, > or < acts as a navigation
              // button; any other label is looked up as a node name (N).
              if (text != null)
              {
                // check for arrows or node names
                switch (text.charAt(0))
                {
                case 'v':
                  mainActivity.downButtonPressed(null);
                  navigation = true;
                  break;
                case '^':
                  mainActivity.upButtonPressed(null);
                  navigation = true;
                  break;
                case '>':
                  mainActivity.forwardButtonPressed(null);
                  navigation = true;
                  break;
                case '<':
                  mainActivity.backButtonPressed(null);
                  navigation = true;
                  break;
                default:
                  navigation = game.selectChildByValue(SgfDocument.PropertyType.N, text);
                  break;
                }
              }
              else
                navigation = false;

              // check the selected location if no action already taken
              if (!navigation)
                navigation = game.selectChildAt(SgfDocument.PropertyType.SL,
                  absolute[0], absolute[1]);
              // Fall back from a child carrying SL at this cell to any node carrying it.
              if (!navigation)
                navigation = game.selectSiblingAt(SgfDocument.PropertyType.SL,
                  absolute[0], absolute[1]);

              // otherwise check the cell to the left
              if (!navigation)
              {
                // When the tapped cell had a label, its neighbours are only checked for SL. When
                // it had none, a label on a neighbour is taken as a node name, so a tap next to a
                // name label also selects that node.
                if (text != null)
                {
                  navigation = game.selectChildAt(SgfDocument.PropertyType.SL,
                    absolute[0] - 1, absolute[1]);
                  if (!navigation)
                    navigation = game.selectSiblingAt(SgfDocument.PropertyType.SL,
                      absolute[0] - 1, absolute[1]);
                }
                else
                {
                  text = game.current.node.properties.getLabelText(absolute[0] - 1, absolute[1]);
                  if (text != null)
                    navigation = game.selectChildByValue(SgfDocument.PropertyType.N, text);
                }
              }

              // the cell to the right is checked last
              if (!navigation)
              {
                if (text != null)
                {
                  if (!game.selectChildAt(SgfDocument.PropertyType.SL,
                    absolute[0] + 1, absolute[1]))
                    game.selectSiblingAt(SgfDocument.PropertyType.SL,
                      absolute[0] + 1, absolute[1]);
                }
                else
                {
                  String nextText = game.current.node.properties.getLabelText(absolute[0] + 1, absolute[1]);
                  if (nextText != null)
                    game.selectChildByValue(SgfDocument.PropertyType.N, nextText);
                }
              }
            }
            else // default to making the indicated move
            {
              Move candidate = new Move(absolute[0], absolute[1], game.current.toPlay);

              // Edit mode skips the legality check.
              if (!game.isNewGame && !game.current.node.hasChildMatching(candidate))
                mainActivity.promptUnlockTree();
              else
              {
                Game.GameNode oldNode = game.current;
                // Taken before play moves currentNode; true when a continuation already existed.
                boolean hadContinuation = oldNode.child != null;
                // At the root, the game state is checked before the first move is played.
                if (oldNode.parent == null)
                  mainActivity.startClock();
                if (game.playMove(candidate, null))
                {
                  // notify engine (if running)
                  GtpConnection engine = mainActivity.engine;
                  if (engine != null)
                  {
                    // A move the engine rejects is taken back, and the tap ends before the sound
                    // plays and the info bar is refreshed.
                    if (!engine.playMove(candidate))
                    {
                      // engine declined move, so undo
                      game.undoStep();
                      dragging = false;
                      mainActivity.refreshUi();
                      return;
                    }
                    if (!game.current.isEnded())
                    {
                      if (!mainActivity.isScoring && ((game.rules.code & 0x10) == 0) && !game.isOver())
                        mainActivity.startClock();
                    }
                    // playFlags bits are set only when the move was played where a continuation
                    // existed and tracking is on.
                    if (hadContinuation && mainActivity.checkColorMismatch)
                    {
                      if (mainActivity.hasEngineMark)
                        mainActivity.anomalyFlags |= 0x01;
                      // flag a move of the same color as the player
                      if ((oldNode.toPlay == blackIndex) == (mainActivity.playerColor == 'B'))
                        mainActivity.anomalyFlags |= 0x02;
                    }
                  }

                  // In play mode 1 with player 0 to move, the move is also sent to the engine; if
                  // the engine refuses it, the move is undone.
                  if (mainActivity.settings.autoReply
                    && (game.getPlayMode() == 1)
                    && game.isPlayerToMove(0))
                  {
                    GtpConnection autoEngine = mainActivity.engine;
                    if ((autoEngine != null) && !autoEngine.playMove(game.current.move))
                      game.undoStep();
                  }
                  soundPlayer.playSound();
                  mainActivity.infoBar.invalidate();
                }
                // or undo if operation was illegal
                else if (oldNode == game.current.parent)
                {
                  // play returned false but still added a child under oldNode. The undo comes
                  // first so that currentNode.next is that child when it is removed from both the
                  // document and the game tree.
                  MainActivity.showResourceMessage(nl.evmera.gridmaster.R.string.UndoingIllegalMove);
                  game.undoStep();
                  if (mainActivity.settings.purgeIllegal)
                  {
                    Game.GameNode childNode = game.current.child;
                    childNode.node.detach();
                    childNode.detach();
                  }
                }
              }
            }
          }
        }
        else if (mode == 1)
        {
          // mark the stone at the cell
          game.updateTerritory(absolute[0], absolute[1]);
          mainActivity.showScore(false);
        }
        else if (mode == 2)
        {
          // region selection
          if (selectStart[0] == -1)
          {
            // The first tap of a region fixes the start cell and clears the end. In selectMode 1
            // the action is applied to that cell at once.
            selectStart[0] = absolute[0];
            selectStart[1] = absolute[1];
            selectEnd[1] = selectEnd[0] = -1;
            if (selectMode == 1)
            {
              mainActivity.applyEditPoint(pendingAction);
              soundPlayer.playSound();
            }
          }
          else if (((pendingAction.flags & 0x8000000) != 0)
            || (selectStart[0] != absolute[0]) || (selectStart[1] != absolute[1]))
          {
            // The second tap completes the region if it names another cell, or any cell when the
            // pending type has bit 0x8000000 set. Otherwise a repeated tap on the start cell is
            // ignored.
            selectEnd[0] = absolute[0];
            selectEnd[1] = absolute[1];
            mainActivity.applyEditPoint(pendingAction);
          }
        }
        else if (mode == 3)
        {
          // shift stones onto an empty cell
          if ((shiftIndex < 2) && (game.colorAt(absolute[0], absolute[1]) == 2))
            mainActivity.playMove(selectEnd[0], selectEnd[1],
              absolute[0], absolute[1], shiftIndex);
        }
      }
      // any selection needs to terminate on lift
      dragging = false;
      mainActivity.refreshUi();
    }
    else
    {
      // A tap away from the board only ends the drag and repaints to remove the pointer.
      dragging = false;
      postInvalidate();
    }
  }

  /**
   * Redraw method. Must be in the GUI thread.
   *
   * @param canvas
   *          canvas to draw on.
   */
  @Override
  public void onDraw(Canvas canvas)
  {
    // The background is painted before the null checks, so a view without a game still shows it.
    canvas.drawColor(backgroundColor);
    if (mainActivity == null)
      return;
    if ((game = mainActivity.currentGame) == null)
      return;
    if (game.current == null)
      return;
    boardSize[0] = game.width;
    boardSize[1] = game.height;

    // check extra spacing depending on whether zooming is in progress
    int offsetX = Math.round(viewWidth * zoomScale);
    int offsetY = Math.round(viewHeight * zoomScale);
    // The drawing area is the view scaled by zoomScale around its center, then shifted by
    // panOffset. Example: viewWidth 1000, zoomScale 0.5, no pan gives width 500, left 250 and
    // right 750.
    int left = (viewWidth - offsetX) / 2 - panOffset[0];
    int top = (viewHeight - offsetY) / 2 - panOffset[1];
    int right = left + offsetX;
    int bottom = top + offsetY;

    // decide whether drawing branches only
    if (renderOnly)
    {
      // store origin at center of view
      boardRect[0] = boardRect[2] = (left + right) / 2;
      // In renderOnly mode the board rectangle collapses to the area's center, so the tree is laid
      // out around that point with no board to avoid.
      boardRect[1] = boardRect[3] = (top + bottom) / 2;
      // drawSubtree recurses for every child but the last, so a deep tree can throw
      // StackOverflowError, which is a VirtualMachineError. It is logged and the frame ends
      // without the tree.
      try
      {
        drawBranches(canvas, offsetX, offsetY);
      }
      catch (VirtualMachineError e)
      {
        String message = "VirtualMachineError:" + e.getMessage();
        MainActivity.logDebug(message + "\n");
      }
      return;
    }
    drawBoard(canvas, left, top, right, bottom, game.current);

    // if appropriate, draw branches
    if ((zoomScale < 1) || renderOnly)
    {
      // Same guard; the board is already drawn, and the title and subtitle still follow.
      try
      {
        drawBranches(canvas, offsetX, offsetY);
      }
      catch (VirtualMachineError e)
      {
        String message = "VirtualMachineError:" + e.getMessage();
        MainActivity.logDebug(message + "\n");
      }
    }
    else
    {
      // With no tree on screen, a tree press or selection must not carry over.
      pressed = false;
      selectedNode = null;
    }

    // draw title and subtitle
    if (boardRect[1] > 0)
    {
      String title = game.title;
      if (title != null)
      {
        // With textScale, one character is about viewWidth / max(30, length) wide. A title of up
        // to 30 characters fills at most the view width, and longer titles shrink to fit.
        titlePaint.setTextSize(viewWidth * textScale / Math.max(30, title.length()));
        float baseline = -titlePaint.ascent();
        // The title is drawn only if the space above the board exceeds twice the ascent; its
        // baseline sits at 1.5 ascents.
        if (boardRect[1] > 2 * baseline)
          canvas.drawText(game.title, viewWidth / 2, baseline * 1.5f, titlePaint);
      }
    }
    if (boardRect[3] < viewHeight)
    {
      String subtitle = game.result;
      if ((subtitle != null) && (subtitle.length() > 0))
      {
        subtitlePaint.setTextSize(viewWidth / Math.max(20, subtitle.length()));
        // The baseline sits 1.33 ascents below the board; the subtitle is skipped if that falls
        // past the view bottom.
        float baseline = boardRect[3] - subtitlePaint.ascent() * 1.33f;
        if (baseline < viewHeight)
        {
          // leading and trailing spaces indicate justification
          int offset = (game.result.charAt(0) == ' ') ? 1 : 0;
          String text = game.result;
          boolean fromLeft = (text.charAt(text.length() - 1) == ' ');
          // A trailing space alone aligns left at the board's left edge, and a leading space alone
          // aligns right at its right edge. Both or neither center the text. The spaces are drawn
          // as part of the text.
          float dx;
          if (fromLeft && (offset == 0))
          {
            subtitlePaint.setTextAlign(Paint.Align.LEFT);
            dx = boardRect[0];
          }
          else if ((offset == 0) || fromLeft)
          {
            subtitlePaint.setTextAlign(Paint.Align.CENTER);
            dx = (boardRect[0] + boardRect[2]) / 2;
          }
          else
          {
            subtitlePaint.setTextAlign(Paint.Align.RIGHT);
            dx = boardRect[2];
          }
          canvas.drawText(game.result, dx, baseline, subtitlePaint);
        }
      }
    }
  }

  /**
   * Responds to touch events directed at the board. Must be in the GUI
   * thread.
   *
   * @param event
   *          touch event to handle.
   * @return true unless the event is unprocessable.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event)
  {
    // cancel any currently running request if appropriate
    if (mainActivity.releasePressedView())
      return true;
    int max = event.getPointerCount();
    // Captured before the multi-pointer cancel below clears dragging.
    boolean active = dragging;
    int eventType = event.getActionMasked();

    // cancel dragging when more than one pointer is used
    if ((max != 1) && dragging)
    {
      dragging = false;
      touchDown = false;
      postInvalidate();
    }

    // pinch zooming with two pointers
    if (max == 2)
    {
      touchDown = false;
      if (suppressTouch)
        return true;

      int x0 = Math.round(event.getX(0));
      int y0 = Math.round(event.getY(0));
      int x1 = Math.round(event.getX(1));
      int y1 = Math.round(event.getY(1));
      int midX = (x1 + x0) / 2;
      int midY = (y1 + y0) / 2;
      int dx = x1 - x0;
      int dy = y1 - y0;

      // Current distance between the two pointers in pixels.
      float postZoom = (float) Math.sqrt(dy * dy + dx * dx);
      if (!zooming)
      {
        // initialize pan and zoom settings
        zoomInvScale = zoomStart = 1.0f / postZoom;
        pinchCenter[0] = midX;
        pinchCenter[1] = midY;
        minZoom = 1.0f;
        maxZoom = 1.0f;
        // The first two-pointer event only records the baseline. zooming is false only at scale 1
        // (after resetZoom or the check below this block), so zoomStart = 1 / distance makes later
        // scales equal to distance / starting distance.
        zooming = true;
        return true;
      }
      // A finger landing during a zoom rebases on the current scale and center. A finger lifting
      // sets ignoreNextMove, so a following one-finger pan rebases pinchCenter instead of jumping.
      if (eventType == MotionEvent.ACTION_POINTER_DOWN)
      {
        // make current values the baseline
        pinchCenter[0] = panOffset[0] + midX;
        pinchCenter[1] = panOffset[1] + midY;
        // Example: zoomScale 0.5 with fingers 400 px apart gives zoomStart 0.00125; spreading them
        // to 600 px gives a scale of 0.75.
        zoomStart = zoomScale / postZoom;
        zoomInvScale = 1.0f / postZoom;
      }
      else if (eventType == MotionEvent.ACTION_POINTER_UP)
        ignoreNextMove = true;

      // avoid values that are far off
      float newZoom = zoomStart * postZoom;
      // Scales outside (1/32, 10) are ignored and the last accepted scale stays.
      if ((newZoom > 0.03125f) && (newZoom < 10.0f))
      {
        zoomScale = newZoom;
        // check if we have gone from pinching in to pinching out, or
        // vice versa, so we can reset or continue panning
        float[] threshold = new float[] { 1.15f, 0.8f };
        boolean resetPan, expand;
        // maxZoom and minZoom record the extremes since the pinch began. After zooming in past
        // 1.15 without dropping below 0.8, returning to scale 1 or less resets the zoom; otherwise
        // the view pans. The mirrored rule applies after zooming out below 0.8. A pinch that
        // stayed within both thresholds neither pans nor resets.
        if ((maxZoom > threshold[0]) && (minZoom >= threshold[1]))
        {
          resetPan = zoomScale <= 1.0f;
          expand = !resetPan;
        }
        else if ((minZoom < threshold[1]) && (maxZoom <= threshold[0]))
        {
          resetPan = zoomScale >= 1.0f;
          expand = !resetPan;
        }
        else
          resetPan = expand = false;
        if (resetPan)
        {
          // stop panning
          resetZoom();
        }
        else if (expand)
        {
          // start next panning sequence
          panOffset[0] = pinchCenter[0] - midX;
          panOffset[1] = pinchCenter[1] - midY;
          // introduce adjustments for zoom factor
          panOffset[0] = Math.round(panOffset[0] * postZoom * zoomInvScale);
          panOffset[1] = Math.round(panOffset[1] * postZoom * zoomInvScale);
          // compensate for movement of the center by pinching
          float refX = midX - viewWidth / 2;
          // Panning keeps the content under the finger midpoint fixed while scaling: offset =
          // (pinchCenter - mid) * r + (r - 1) * (mid - view center), where r = postZoom *
          // zoomInvScale is the distance relative to the baseline. Example: r is 2, the midpoint
          // is 100 px right of center and pinchCenter equals mid, so the offset is 100.
          panOffset[0] = Math.round((zoomInvScale * postZoom - 1.0f) * refX) + panOffset[0];
          float refY = midY - viewHeight / 2;
          panOffset[1] = Math.round((postZoom * zoomInvScale - 1.0f) * refY) + panOffset[1];
          postInvalidate();
        }
        maxZoom = Math.max(maxZoom, zoomScale);
        minZoom = Math.min(minZoom, zoomScale);
      }
      return true;
    }

    // stop zooming once back at scale 1.0
    zooming &= zoomScale != 1.0f;

    // Single-pointer handling uses only the first pointer.
    float[] rawTouch = new float[] { event.getX(0), event.getY(0) };
    switch (eventType)
    {
    case MotionEvent.ACTION_DOWN:
      // onPointerMove resets the drag state here because dragging is false. A touch near the board
      // starts a drag and clears touchDown; a touch elsewhere leaves touchDown set for a tree tap
      // on release.
      if (max == 1)
      {
        touchDown = true;
        onPointerMove(rawTouch[0], rawTouch[1], false);
        ignoreNextMove = true;
      }
      return true;

    case MotionEvent.ACTION_UP:
      if (active)
      {
        // with confirmation, a second tap on the same cell makes the move
        if (mainActivity.settings.twoClick && (viewMode == ClickMode.NORMAL))
        {
          // Same cell formula as in handleTap.
          int[] targetCell = new int[] {
            Math.round((touchPoint[0] - origin[0]) / cellStep[0]),
            Math.round((boardEnd[1] - touchPoint[1]) / cellStep[1]) };
          // tapPending true means no first tap is outstanding. After a first tap, a tap on the
          // same cell plays the move; any other tap shows the snapped pointer and waits.
          if (!tapPending && (lastTapCell[0] == targetCell[0])
            && (lastTapCell[1] == targetCell[1]))
          {
            handleTap();
            tapPending = true;
          }
          else
          {
            // show pointer at new location
            dragging = true;
            // eventDrag true snaps the shown pointer to the nearest intersection.
            onPointerMove(rawTouch[0], rawTouch[1], true);
            tapPending = false;
          }
          lastTapCell[0] = targetCell[0];
          lastTapCell[1] = targetCell[1];
        }
        else
        {
          handleTap();
        }
      }
      else if (touchDown && ((zoomScale < 1) || renderOnly))
      {
        // if a tree node is tapped twice, go to that node
        int px = (int) rawTouch[0], py = (int) rawTouch[1];
        // Second tap: the previous tap's press point chose selectedNode during the redraw.
        // Releasing within hitRadius of that point goes to the node.
        if ((selectedNode != null)
          && (Math.abs(px - pressPoint[0]) <= hitRadius)
          && (Math.abs(py - pressPoint[1]) <= hitRadius))
        {
          pressed = false;
          if (game.navigateTo(selectedNode))
          {
            GtpConnection engine = mainActivity.engine;
            if (engine != null)
              engine.stale = true;
            selectedNode = null;
            // If the board lies outside the view after the jump, the zoom is reset.
            if (isOffscreen())
              resetZoom();
            mainActivity.refreshUi();
            suppressTouch = false;
            return true;
          }
        }
        // First tap: record the press and repaint so that drawNode picks the node under
        // pressPoint.
        pressed = true;
        pressPoint[0] = px;
        pressPoint[1] = py;
        selectedNode = null;
        postInvalidate();
      }
      // Releasing always re-enables touch handling that resetZoom or a drag off the board
      // suppressed.
      suppressTouch = false;
      return true;

    case MotionEvent.ACTION_MOVE:
      if (dragging)
      {
        onPointerMove(rawTouch[0], rawTouch[1], false);
      }
      else if ((max == 1) && zooming && ((zoomScale < 1) || renderOnly)
        && !suppressTouch)
      {
        // The first move after a pointer change rebases pinchCenter, so the pan continues from the
        // current offset without a jump.
        if (ignoreNextMove)
        {
          pinchCenter[0] = panOffset[0] + (int) rawTouch[0];
          pinchCenter[1] = panOffset[1] + (int) rawTouch[1];
          ignoreNextMove = false;
        }
        else
        {
          // The offset is pinchCenter minus the current point. Moving right by 50 px lowers
          // panOffset[0] by 50 and moves the content right.
          panOffset[0] = pinchCenter[0] - (int) rawTouch[0];
          panOffset[1] = pinchCenter[1] - (int) rawTouch[1];
          postInvalidate();
        }
      }
      return true;

    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_OUTSIDE:
    case MotionEvent.ACTION_POINTER_DOWN:
      break;

    case MotionEvent.ACTION_POINTER_UP:
      suppressTouch = false;
      break;

    default:
      return super.onTouchEvent(event);
    }
    return true;
  }

  /**
   * Darkens all cells except the listed ones.
   *
   * @param points list of visible points, null to return, or 0-length to
   *          darken the whole board if a view is set.
   * @param canvas canvas to draw onto.
   * @param pint paint information for drawing.
   */
  public final void drawCellHighlights(ArrayList<SgfDocument.Point> points, Canvas canvas, Paint pint)
  {
    // Cleared first so that handleTap sees no view when VW is absent; handleTap reads cellSet
    // between draws.
    cellSet.clear();

    if (points == null)
      return;

    // An empty list with a non-empty VW value dims the whole board. Cell (31, 31) is then marked
    // so that cellSet.hasBits() reports an active view, while no cell counts as visible on a board
    // smaller than 32 in both directions.
    if (points.size() == 0)
    {
      String simple = game.current.node.properties.getCleanText(SgfDocument.PropertyType.VW);
      if ((simple != null) && (simple.length() > 0))
      {
        // About half a cell. Example: cellStep 30 gives 15 and cellStep -30 gives 14.
        int[] offset = {
          Math.abs(cellStep[0] + 1) / 2, Math.abs(cellStep[1] + 1) / 2 };
        canvas.drawRect(
          origin[xAxis] - offset[xAxis],
          origin[yAxis] - offset[yAxis],
          boardEnd[xAxis] + offset[xAxis],
          boardEnd[yAxis] + offset[yAxis],
          pint);
        cellSet.set(31, 31);
      }
      return;
    }

    // build the set of visible points
    int wd = game.width;
    int hd = game.height;
    // Points with negative coordinates or outside the board are skipped.
    for (SgfDocument.Point point : points)
    {
      int px = point.col;
      if (px >= 0)
      {
        int py = point.row;
        if ((py >= 0) && (px < wd) && (py < hd))
          cellSet.set(px, py);
      }
    }

    int[] offset = {
      Math.abs(cellStep[0] + 1) / 2, Math.abs(cellStep[1] + 1) / 2 };
    int[] draw = { 0, 0 };
    for (int ix = 0; ix < wd; ix++)
    {
      // draw is in board-axis order and mapped to the screen through xAxis and yAxis, like all
      // other positions.
      draw[0] = cellStep[0] * ix + origin[0];
      for (int iy = 0; iy < hd; iy++)
      {
        if (!cellSet.get(ix, iy))
        {
          draw[1] = boardEnd[1] - cellStep[1] * iy;
          canvas.drawRect(
            draw[xAxis] - offset[xAxis],
            draw[yAxis] - offset[yAxis],
            draw[xAxis] + offset[xAxis],
            draw[yAxis] + offset[yAxis],
            pint);
        }
      }
    }
  }

  /**
   * Returns a copy of the bitmap with scaled and offset color channels.
   *
   * @param bitmap source bitmap.
   * @param scale factor applied to each color channel.
   * @param offset offset added to each color channel.
   * @return the adjusted bitmap.
   */
  public static Bitmap applyContrast(Bitmap bitmap, float scale, float offset)
  {
    // Each RGB channel becomes channel * scale + offset, with the offset in 0..255 units and alpha
    // unchanged; clampChannel uses the same formula for paints. The result is a new bitmap and the
    // source is not drawn on.
    ColorMatrix matrix = new ColorMatrix(new float[] {
      scale, 0, 0, 0, offset,
      0, scale, 0, 0, offset,
      0, 0, scale, 0, offset,
      0, 0, 0, 1, 0 });
    Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    Canvas canvas = new Canvas(result);
    Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(matrix));
    canvas.drawBitmap(bitmap, 0, 0, paint);
    return result;
  }

  /**
   * Renders the current content to a bitmap.
   *
   * @param width
   *          desired width.
   * @param height
   *          desired height.
   * @param config
   *          0 => black background.
   *          1 => white background.
   *          otherwise transparent background.
   * @return a bitmap with the current view.
   */
  public Bitmap renderToBitmap(int width, int height, int config)
  {
    int savedWidth = viewWidth, savedHeight = viewHeight;
    int savedBackground = backgroundColor;
    // Config 2 gives a transparent background with white color bits, so updateBackgroundColors
    // picks the dark title and line colors used for a white background.
    backgroundColor = (config == 0) ? 0xff000000
      : ((config == 1) ? 0xffffffff : 0x00ffffff);
    updateBackgroundColors();
    viewWidth = width;
    viewHeight = height;

    // perform offscreen rendering at that size
    Bitmap b = Bitmap.createBitmap(viewWidth, viewHeight,
      Bitmap.Config.ARGB_8888);
    // onDraw lays out against the overridden viewWidth and viewHeight; both are restored
    // afterwards along with the background.
    draw(new Canvas(b));
    viewWidth = savedWidth;
    viewHeight = savedHeight;
    backgroundColor = savedBackground;
    updateBackgroundColors();
    return b;
  }

  /**
   * Updates the drag position after the pointer has moved.
   *
   * @param x
   *          horizontal screen coordinate.
   * @param y
   *          vertical screen coordinate.
   * @param eventDrag
   *          whether to snap the position to the grid.
   */
  public final void onPointerMove(float x, float y, boolean eventDrag)
  {
    // swap coordinates when the board axes are swapped
    if (xAxis == 1)
    {
      // touchPoint is kept in board-axis order. When the axes are swapped, screen y belongs to
      // board axis 0.
      float temp = y;
      y = x;
      x = temp;
    }
    if (!dragging) // clear all state related to a drag action
    {
      dragOffset[1] = 0;
      dragOffset[0] = 0;
      touchPoint[0] = x;
      touchPoint[1] = y;
      // adjustOffset is enabled only when the drag offset setting is positive.
      adjustOffset = mainActivity.settings.dragOffset > 0.0f;
      lastTouchTime = SystemClock.elapsedRealtime();
      // set initial mark if selecting a region
      if ((viewMode == ClickMode.SELECT) && (selectMode == 2))
      {
        // A region start is set only if none exists, so the first tap of a region keeps its start.
        if (selectStart[0] == -1)
        {
          selectStart[0] = Math.round((x - origin[0]) / cellStep[0]);
          selectStart[1] = Math.round((boardEnd[1] - y) / cellStep[1]);
          selectEnd[1] = -1;
          selectEnd[0] = -1;
        }
      }
      // set initial shift state if applicable
      if (viewMode == ClickMode.SHIFT)
      {
        selectEnd[0] = Math.round((x - origin[0]) / cellStep[0]);
        selectEnd[1] = Math.round((boardEnd[1] - y) / cellStep[1]);
        // shiftIndex is the stone code at the drag source. handleTap and drawBoard treat values
        // below 2 as a stone to move.
        shiftIndex = game.colorAt(selectEnd[0], selectEnd[1]);
        selectStart[1] = -1;
        selectStart[0] = -1;
      }
    }

    // adjust the offset between the finger and the shown position
    if (adjustOffset)
    {
      float differenceX = touchPoint[0] - x;
      float differenceY = touchPoint[1] - y;
      // estimate is the squared distance from the touch-down point in mm², using the per-axis mm
      // per dot. Example: at 254 dpi there are 10 dots per mm, so 100 px is 10 mm and estimate is
      // 100.
      float estimate = differenceY * differenceY * mmPerDotSq[1]
        + differenceX * differenceX * mmPerDotSq[0];
      boolean recent = SystemClock.elapsedRealtime() - lastTouchTime < 500;
      float threshold = mainActivity.settings.dragOffset;
      // Beyond threshold mm, the shown point trails the finger by exactly threshold mm toward the
      // touch-down point. Example: threshold 5 mm, finger 100 px to the right at 10 dots per mm: f
      // is 0.5, dragOffset[0] is -50, and the point shows 50 px left of the finger.
      if (estimate >= threshold * threshold)
      {
        float f = threshold / (float) Math.sqrt(estimate);
        dragOffset[0] = differenceX * f;
        dragOffset[1] = f * differenceY;
        // Once past the threshold, the offset stops adjusting unless this happens within 500 ms of
        // touch-down.
        adjustOffset &= recent;
      }
      else
      {
        float length = dragOffset[1] * dragOffset[1] * mmPerDotSq[1]
          + dragOffset[0] * dragOffset[0] * mmPerDotSq[0];
        // Inside the threshold the offset equals start minus current, so the shown point stays at
        // the touch-down point. This applies within 500 ms, or while the finger is farther away
        // than the current offset is long; otherwise the old offset is kept.
        if (recent || (estimate > length))
        {
          dragOffset[0] = differenceX;
          dragOffset[1] = differenceY;
        }
      }
    }

    // snap towards grid if necessary
    float sendX = x + dragOffset[0];
    float sendY = y + dragOffset[1];
    if (mainActivity.settings.snapToGrid || eventDrag)
    {
      float differenceX = (sendX - origin[0]) / cellStep[0];
      float differenceY = (sendY - origin[1]) / cellStep[1];
      float grownX = Math.round(differenceX);
      float grownY = Math.round(differenceY);
      differenceX -= grownX;
      differenceY -= grownY;
      // Snap when within sqrt(0.1), about 0.32 of a cell, of an intersection, on the first event
      // before dragging, or when eventDrag asks for it.
      if (((differenceY * differenceY + differenceX * differenceX) < 0.1)
        || !dragging || eventDrag)
      {
        sendX = origin[0] + grownX * cellStep[0];
        sendY = origin[1] + grownY * cellStep[1];
      }
    }

    // update position
    if ((touchPoint[0] != sendX) || (touchPoint[1] != sendY) || !dragging)
    {
      touchPoint[0] = sendX;
      touchPoint[1] = sendY;
      // Within six stone radii (about three cells) of the grid, the drag starts or continues.
      if (isNear(touchPoint[0], touchPoint[1], baseRadius * 6.0f))
        dragging = true;
      else
      {
        // A touch far from the board that was not dragging returns here without a repaint, with
        // touchDown still set, so the release is handled as a tree tap.
        if (!dragging)
          return;
        // dragged off the board, cancel
        dragging = false;
        // Leaving the board cancels the drag and the region start. suppressTouch blocks panning
        // and pinching until a pointer is lifted.
        suppressTouch = true;
        selectStart[0] = -1;
      }
      postInvalidate();
      // A touch that moved the board pointer is not a tree tap.
      touchDown = false;
    }
  }

  /**
   * Creates the stone bitmaps and the board pattern for the given cell size.
   *
   * @param size cell size in pixels.
   */
  public final void updateAssets(int size)
  {
    // A cell size of zero or less builds nothing.
    if (size <= 0)
      return;

    // create assets for drawing stones
    if (cachedStoneSize != size)
    {
      cachedStoneSize = size;
      if (useImages)
      {
        // Raw images are decoded once and kept; only the scaled copies are rebuilt for each size.
        if (whiteStoneRaw == null)
          whiteStoneRaw = BitmapFactory.decodeResource(getResources(),
            nl.evmera.gridmaster.R.drawable.whitestone_shaded);
        if (blackStoneRaw == null)
          blackStoneRaw = BitmapFactory.decodeResource(getResources(),
            nl.evmera.gridmaster.R.drawable.blackstone_shaded);
        whiteStoneBitmap = Bitmap.createScaledBitmap(whiteStoneRaw, size,
          size, true);
        blackStoneBitmap = Bitmap.createScaledBitmap(blackStoneRaw, size,
          size, true);
        if (adjustColors)
        {
          whiteStoneBitmap = applyContrast(whiteStoneBitmap,
            colorScale, colorOffset);
          blackStoneBitmap = applyContrast(blackStoneBitmap,
            colorScale, colorOffset);
        }
        // Inversion swaps the images. oneColor then gives both colors the image in the black
        // slot, matching refreshPaints.
        if (invertColors)
        {
          Bitmap temp = whiteStoneBitmap;
          whiteStoneBitmap = blackStoneBitmap;
          blackStoneBitmap = temp;
        }
        if (oneColor)
          whiteStoneBitmap = blackStoneBitmap;
      }
      else
        outlinePaint.setStrokeWidth(Math.max(size / 32, 1));
    }

    // check if we have changed the pattern surface
    if (cachedBoardSize != size)
    {
      cachedBoardSize = size;

      // create shader
      if (usePattern)
      {
        if (patternBitmap == null)
        {
          patternBitmap = BitmapFactory.decodeResource(getResources(),
            nl.evmera.gridmaster.R.drawable.gobanpattern);
          // smallScale (aspect below 1) uses the pattern rotated by 90 degrees; applySettings
          // clears patternBitmap when that flag changes.
          if (smallScale)
          {
            Matrix rotate = new Matrix();
            rotate.postRotate(90);
            Bitmap source = patternBitmap;
            patternBitmap = Bitmap.createBitmap(source, 0, 0,
              source.getWidth(), patternBitmap.getHeight(), rotate, true);
          }
        }
        // One tile spans 2.667 cells, and REPEAT mode tiles it over the board.
        int patternSize = (int) (size * 2.667f);
        Bitmap bitmap = Bitmap.createScaledBitmap(patternBitmap,
          patternSize, patternSize, true);
        Bitmap shaded = adjustColors ? applyContrast(bitmap, colorScale, colorOffset) : bitmap;
        patternShader = new BitmapShader(shaded, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      }
      else
      {
        // With the pattern off and no shader set, there is nothing to clear from the fill paints.
        if (patternShader == null)
          return;
        patternShader = null;
      }

      // assign pattern shader to each fill paint
      for (int i = 0; i < ClickMode.LAST.ordinal(); i++)
        fillPaints[i].setShader(patternShader);
    }
  }

  /**
   * Draws a box around the cells spanned by the two given corners.
   */
  public final void drawCellBox(int left, int top, int right, int bottom,
    Canvas canvas, Paint paint)
  {
    // perform ordering according to cell coordinates
    int topLeft[] = new int[] { origin[0] + cellStep[0] * left,
      boardEnd[1] - cellStep[1] * top };
    int bottomRight[] = new int[] { origin[0] + cellStep[0] * right,
      boardEnd[1] - cellStep[1] * bottom };
    // Corners are ordered first, then the box grows by half a cell on each side.
    if (topLeft[0] > bottomRight[0])
    {
      int temp = topLeft[0];
      topLeft[0] = bottomRight[0];
      bottomRight[0] = temp;
    }
    if (topLeft[1] > bottomRight[1])
    {
      int temp = topLeft[1];
      topLeft[1] = bottomRight[1];
      bottomRight[1] = temp;
    }

    // extend the region by half a cell on each side
    if (cellStep[0] >= 0)
    {
      topLeft[0] -= cellStep[0] / 2;
      bottomRight[0] += cellStep[0] / 2;
    }
    else
    {
      // With a negative step the signs swap so the box still grows outward: step -30 moves topLeft
      // by -15 and bottomRight by +15.
      topLeft[0] += cellStep[0] / 2;
      bottomRight[0] -= cellStep[0] / 2;
    }
    if (cellStep[1] >= 0)
    {
      topLeft[1] -= cellStep[1] / 2;
      bottomRight[1] += cellStep[1] / 2;
    }
    else
    {
      topLeft[1] += cellStep[1] / 2;
      bottomRight[1] -= cellStep[1] / 2;
    }
    canvas.drawRect(topLeft[xAxis], topLeft[yAxis], bottomRight[xAxis],
      bottomRight[yAxis], paint);
  }

  /**
   * Prepares the view for an area selection action.
   *
   * @param mode Mode to use while selecting.
   * @param type Action type to apply.
   * @param text Text selection to apply.
   */
  public void beginSelection(int mode, SgfDocument.PropertyType type, String text)
  {
    // setViewMode clears selectText, so selectText must be assigned after this call.
    setViewMode(ClickMode.SELECT);
    // -1 in index 0 means no start or end cell yet.
    selectStart[0] = -1;
    selectEnd[0] = -1;
    pendingAction = type;
    selectMode = mode;
    selectText = text;
  }

  /**
   * Draws the game tree around the current node.
   *
   * @param canvas
   *          canvas to draw on.
   * @param width
   *          width of the drawing area.
   * @param height
   *          height of the drawing area.
   */
  public final void drawBranches(Canvas canvas, int width, int height)
  {
    // Tree layout: envelope columns are indexed modulo 512 (margin & 0x1ff). The board covers
    // columns 255 to lastMargin. History runs leftward from 255 and the continuation rightward
    // from lastMargin. Each column keeps an upper and a lower envelope, so nodes placed later are
    // pushed outward by at least one cell.
    centerY = (boardRect[1] + boardRect[3]) / 2;
    cellSize = Math.max(width, height) / 6;
    stoneRadius = cellSize / 3;
    hitRadius = cellSize / 2;
    // A pending tree press only survives while touchDown is still set. A drag or a pinch clears
    // touchDown and so drops the press.
    pressed &= touchDown;
    // Nodes are laid out up to one cell beyond each view edge, so connectors into partly visible
    // nodes are still drawn.
    minX = -cellSize + stoneRadius;
    maxX = viewWidth + cellSize - stoneRadius;
    minY = -stoneRadius;
    maxY = viewHeight + stoneRadius;
    int mainY = centerY;
    int start = boardRect[0] + stoneRadius;
    int end = boardRect[2] + cellSize - stoneRadius;
    // Round the span up to whole cells and center that column grid on the board. Example:
    // boardRect 0..600, cellSize 100, stoneRadius 33 gives start 33, end 667, aligned 733 and
    // shift 33, so leftX is 0 and rightX is 700.
    int aligned = (int) (Math.ceil((double) (end - start) / (double) cellSize) * cellSize + start);
    int shift = (aligned - cellSize + stoneRadius - boardRect[2]) / 2;
    int leftX = start - shift;
    int rightX = aligned - shift;
    coordPaints[blackIndex].setTextSize(cellSize * 0.25f);
    coordPaints[whiteIndex].setTextSize(cellSize * 0.25f);
    labelOffset = (int) (coordPaints[0].getTextSize() * 0.333);
    highlightPaint.setStrokeWidth(stoneRadius / 4);
    // Continuing the example: (700 - 0) / 100 + 254 = 261, so columns 255 to 261 lie over the
    // board.
    int lastMargin = (rightX - leftX) / cellSize + 254;
    // All 512 columns start collapsed onto the center line; drawNode widens them as nodes are
    // placed.
    for (int i = 0; i <= 511; i++)
    {
      lowerEnvelope[i] = mainY;
      upperEnvelope[i] = mainY;
    }
    // keep branches out of the board area
    if (!renderOnly)
    {
      // Every column over the board gets half a cell of clearance above and below the board
      // rectangle.
      for (int i = 255; i <= lastMargin; i++)
      {
        upperEnvelope[i] = boardRect[1] - cellSize / 2;
        lowerEnvelope[i] = cellSize / 2 + boardRect[3];
      }
    }

    SgfDocument.GameNode node = game.current.node;
    SgfDocument.GameNode stop = renderOnly ? null : node;
    Game.GameNode position = game.current;
    int depth = position.depth;

    // draw the main line to the right of the current node
    if (rightX < maxX)
    {
      int margin = lastMargin;
      // Walk forward first so that drawing can go backward from the far end toward the current
      // node. rightX and margin end one column past the last node reached.
      while (true)
      {
        Game.GameNode next = position.child;
        if ((next == null) || (rightX >= maxX))
          break;
        rightX += cellSize;
        margin++;
        depth++;
        position = next;
      }
      node = position.node;
      // Past the game nodes, continue along first children of the document tree. Stop at a node
      // that is not loaded (unloaded > 0).
      while (node.dataOffset <= 0)
      {
        ArrayList<SgfDocument.GameNode> children = node.children;
        if ((children == null) || (children.size() < 1) || (rightX >= maxX))
          break;
        node = node.children.get(0);
        rightX += cellSize;
        margin++;
        depth++;
      }
      // stop is the current node when the board is shown, because the board depicts it. In
      // renderOnly mode stop is null, so the chain back to the root is drawn here and the left
      // pass below is skipped.
      if (node != stop)
      {
        do
        {
          int step = cellSize;
          rightX -= step;
          int parentY = mainY;
          int index = margin & 0x1ff;
          drawNode(canvas, node, rightX, mainY, rightX - step, parentY, index, depth);
          drawChildren(canvas, node, rightX, mainY, rightX - cellSize, parentY, index, depth);
          node = node.parent;
          margin--;
          depth--;
        } while ((node != stop) && (node != null));
        if (!renderOnly)
        {
          float y = mainY;
          // Connector from the board's right edge to the first node drawn after it.
          canvas.drawLine(boardRect[2], y, rightX - cellSize + stoneRadius, y, lineOutlinePaint);
        }
      }
      // Column lastMargin is widened to at least the board clearance before the left pass, whose
      // stop test reads it.
      if (leftX > minX)
      {
        upperEnvelope[lastMargin] = Math.min(upperEnvelope[lastMargin], boardRect[1] - cellSize / 2);
        lowerEnvelope[lastMargin] = Math.max(lowerEnvelope[lastMargin], cellSize / 2 + boardRect[3]);
      }
    }

    // draw the preceding nodes to the left
    if ((node != null) && (node.parent != null))
    {
      float y = mainY;
      canvas.drawLine(leftX - cellSize + stoneRadius, y, boardRect[0], y, lineOutlinePaint);
      int margin = 255;
      while (node.parent != null)
      {
        // stop when nothing more can become visible
        if ((leftX <= minX) && (upperEnvelope[255] < minY) && (lowerEnvelope[255] > maxY)
          && (upperEnvelope[lastMargin] < minY) && (lowerEnvelope[lastMargin] > maxY))
          return;
        int parentX = leftX - cellSize;
        int parentY = mainY;
        // The node's siblings are drawn in the node's column before stepping left to its parent,
        // which is then drawn on the main line.
        drawChildren(canvas, node, leftX, mainY, parentX, parentY, margin & 0x1ff, depth);
        int step = cellSize;
        leftX -= step;
        node = node.parent;
        margin--;
        depth--;
        drawNode(canvas, node, leftX, mainY, leftX - step, parentY, margin & 0x1ff, depth);
      }
    }
  }

  /**
   * Draws a single stone at the appropriate location on the screen.
   *
   * @param canvas
   *          target of drawing operation.
   * @param x
   *          horizontal coordinate.
   * @param y
   *          vertical coordinate.
   * @param code
   *          stone color.
   */
  public final void drawStone(Canvas canvas, int x, int y, int code)
  {
    if (useImages)
    {
      // Bitmaps are drawn from their top-left corner, and stoneInset (about half a cell) centers
      // them on the intersection. Every code other than whiteIndex gets the black bitmap.
      Bitmap stoneBitmap = (code == whiteIndex) ? whiteStoneBitmap :
        blackStoneBitmap;
      canvas.drawBitmap(stoneBitmap, x - stoneInset, y - stoneInset, null);
    }
    else
    {
      canvas.drawCircle(x, y, baseRadius, stonePaints[code]);
      // outline stones of the color that would blend with the board
      if (code == outlinedColor)
        canvas.drawCircle(x, y, baseRadius, outlinePaint);
    }
  }

  /**
   * Renders the board of the given node to the supplied canvas.
   *
   * @param canvas
   *          canvas to draw on.
   * @param left
   *          pixel location of left edge.
   * @param top
   *          pixel location of top edge.
   * @param right
   *          pixel location of right edge.
   * @param bottom
   *          pixel location of bottom edge.
   * @param root
   *          node to show.
   */
  public final void drawBoard(Canvas canvas, int left, int top, int right,
    int bottom, Game.GameNode root)
  {
    Game.GameNode displayNode = root;
    SgfDocument.PropertyList list = root.node.properties;
    // Without a property list nothing is drawn, not even the board fill.
    if (list == null)
      return;

    Settings inputs = mainActivity.settings;
    boolean hideCoordinates = inputs.hideCoordinates;
    boolean highlightCoordinates = inputs.highlightCoordinates;
    boolean showCrosshair = inputs.highlightLines;
    int grid = root.propertyMask();
    boolean showCoordinates = true;
    boolean allowHoshi = true;
    boolean currentOnly = true;
    boolean reportMissing = true;
    // check for special grid settings
    if ((grid & 8) != 0)
    {
      // FG is used only when the root flags have bit 8 and its value lacks bit 0x8000. Bit 1 hides
      // coordinates, bit 4 stops the missing-move report, bit 0x100 numbers the whole sequence
      // instead of only stones still on the board, and bit 0x200 drops star points.
      SgfDocument.NumberValue gridValue = list.getNumber(SgfDocument.PropertyType.FG, 0);
      if ((gridValue != null) && ((gridValue.value & 0x8000) == 0))
      {
        showCoordinates = (gridValue.value & 1) == 0;
        // A figure that shows coordinates overrides the user's hide setting. One that hides them
        // only stops the drawing and keeps the margin, unless the user hides coordinates too.
        hideCoordinates &= !showCoordinates;
        reportMissing = (gridValue.value & 4) == 0;
        currentOnly = (gridValue.value & 0x100) == 0;
        allowHoshi = (gridValue.value & 0x200) == 0;
      }
    }
    // One extra cell per axis is reserved for coordinate labels.
    int coordinateMargin = hideCoordinates ? 0 : 1;
    boolean drawCoordinates = showCoordinates && !hideCoordinates;

    // move numbering property
    int padCode;
    SgfDocument.NumberValue numberValue;
    // PM is read only when the root flags have both 0x1000 and 0x8000. Otherwise padCode -1
    // disables numbering unless FG asks for the whole sequence.
    if (((grid & 0x9000) == 0x9000)
      && ((numberValue = root.getProperty(SgfDocument.PropertyType.PM)) != null))
      padCode = numberValue.value;
    else
      padCode = -1;

    int y = bottom - top;
    int x = right - left;
    // adjust axes according to orientation setting
    if ((transforms[orientation] & 1) != 0)
    {
      xAxis = 1;
      yAxis = 0;
    }
    else
    {
      xAxis = 0;
      yAxis = 1;
    }

    // All coordinate arrays hold board axis 0 in [0] and axis 1 in [1]; screen x is array[xAxis]
    // and screen y is array[yAxis]. Each step is the available extent divided by the lines plus
    // the margin. Example: 600 px, 19 lines, margin 1 gives 30 px.
    cellStep[xAxis] = (int) Math.floor(x / (boardSize[xAxis] + coordinateMargin));
    cellStep[yAxis] = (int) Math.floor(y / (boardSize[yAxis] + coordinateMargin));
    if (fixedAspect)
    {
      // Fixed ratio: the yAxis step becomes aspectLimit times the xAxis step; if that no longer
      // fits, the xAxis step shrinks to the yAxis step / aspectLimit instead.
      int scaled = (int) (aspectLimit * cellStep[xAxis]);
      if (scaled > cellStep[yAxis])
        cellStep[xAxis] = (int) (inverseAspect * cellStep[yAxis]);
      else
        cellStep[yAxis] = scaled;
    }
    else
    {
      // Otherwise only the longer step is capped at aspectLimit times the shorter one. Example:
      // aspectLimit 1 with steps 30 and 40 turns the 40 into 30.
      int dx = xAxis, dy = yAxis;
      if (cellStep[xAxis] > cellStep[yAxis])
      {
        dx = yAxis;
        dy = xAxis;
      }
      int ddx = (int) (aspectLimit * cellStep[dx]);
      if (cellStep[dy] > ddx)
        cellStep[dy] = ddx;
    }

    // stone size is locked to the minimum distance between centers
    int min = Math.min(cellStep[xAxis], cellStep[yAxis]);
    // A stone radius of 0.486 of the smaller step leaves a small gap between neighbouring stones.
    // Star point size and grid width scale with the same step, and the grid is at least 1 px.
    baseRadius = 0.486f * min;
    int radius = (int) (stoneSizeRatio * min);
    int lineThickness = (int) Math.max(1.0f, gridWidthRatio * min);
    gridPaint.setStrokeWidth(lineThickness);

    // compute distance between left and right border
    boardEnd[0] = (boardSize[0] - 1) * cellStep[0];
    boardEnd[1] = (boardSize[1] - 1) * cellStep[1];

    // margin around the grid
    int dropOffs[] = { cellStep[0], cellStep[1] };
    // The margin is one cell (half a cell when coordinates are hidden) plus 0.15625 cell, then
    // limited to the space left by centering.
    if (hideCoordinates)
    {
      dropOffs[0] /= 2;
      dropOffs[1] /= 2;
    }
    dropOffs[0] = (int) (cellStep[0] * 0.15625 + dropOffs[0]);
    dropOffs[1] = (int) (cellStep[1] * 0.15625 + dropOffs[1]);
    origin[xAxis] = (x - boardEnd[xAxis]) >> 1;
    origin[yAxis] = y - boardEnd[yAxis];
    // The vertical remainder is rounded up to even before halving, so 31 spare pixels put 16 above
    // the board.
    origin[yAxis] += origin[yAxis] & 1;
    origin[yAxis] >>= 1;
    dropOffs[0] = dropOffs[0] > origin[0] ? origin[0] : dropOffs[0];
    dropOffs[1] = dropOffs[1] > origin[1] ? origin[1] : dropOffs[1];
    origin[xAxis] += left;
    origin[yAxis] += top;
    boardEnd[0] += origin[0];
    boardEnd[1] += origin[1];

    // swap coordinates as desired to produce correct drawing direction
    if ((transforms[orientation] & 2) != 0)
    {
      // Flip: origin and boardEnd swap and the step turns negative, so every later origin + i *
      // step position runs the other way with no further checks.
      int temp = boardEnd[xAxis];
      boardEnd[xAxis] = origin[xAxis];
      origin[xAxis] = temp;
      cellStep[xAxis] = -cellStep[xAxis];
      dropOffs[xAxis] = -dropOffs[xAxis];
    }
    if ((transforms[orientation] & 4) != 0)
    {
      int temp = boardEnd[yAxis];
      boardEnd[yAxis] = origin[yAxis];
      origin[yAxis] = temp;
      cellStep[yAxis] = -cellStep[yAxis];
      dropOffs[yAxis] = -dropOffs[yAxis];
    }

    // update range
    boardRect[0] = origin[xAxis] - dropOffs[xAxis];
    boardRect[1] = origin[yAxis] - dropOffs[yAxis];
    boardRect[2] = boardEnd[xAxis] + dropOffs[xAxis];
    boardRect[3] = boardEnd[yAxis] + dropOffs[yAxis];

    // make sure range is properly ordered
    if (boardRect[0] > boardRect[2])
    {
      // After a flip the rectangle is reordered so that [0] < [2] and [1] < [3], as isOffscreen,
      // the title and the tree layout require.
      int temp = boardRect[0];
      boardRect[0] = boardRect[2];
      boardRect[2] = temp;
    }
    if (boardRect[1] > boardRect[3])
    {
      int temp = boardRect[1];
      boardRect[1] = boardRect[3];
      boardRect[3] = temp;
    }

    // skip drawing if board is not visible
    if (isOffscreen())
      return;

    // Runs only after the visibility check: an off-screen board builds no bitmaps, and lastDrawn
    // keeps the previous node.
    updateAssets(min);

    if (usePattern)
    {
      // Anchor the pattern at the board's top-left so it moves with the board when panned or
      // zoomed.
      shaderMatrix.setTranslate(boardRect[0], boardRect[1]);
      patternShader.setLocalMatrix(shaderMatrix);
    }

    // clear board with internal fill color
    canvas.drawRect(boardRect[0], boardRect[1], boardRect[2],
      boardRect[3], fillPaints[viewMode.ordinal()]);

    // outline the board for this board style on white background
    if ((boardStyle == 3) && ((backgroundColor & 0xffffff) == 0xffffff))
    {
      canvas.drawRect(boardRect[0], boardRect[1], boardRect[2],
        boardRect[3], lineOutlinePaint);
    }

    // remember the space below the board when not zoomed
    if (zoomScale == 1.0f)
      bottomY = boardRect[1] + y - boardRect[3];

    // draw grid
    int cur[] = { 0, 0 };
    cur[xAxis] = origin[xAxis];
    for (int ix = 0; ix < boardSize[xAxis]; ix++)
    {
      canvas.drawLine(cur[xAxis], origin[yAxis], cur[xAxis],
        boardEnd[yAxis], gridPaint);
      cur[xAxis] += cellStep[xAxis];
    }
    cur[yAxis] = origin[yAxis];
    for (int iy = 0; iy < boardSize[yAxis]; iy++)
    {
      canvas.drawLine(origin[xAxis], cur[yAxis], boardEnd[xAxis],
        cur[yAxis], gridPaint);
      cur[yAxis] += cellStep[yAxis];
    }

    // draw cursor
    int dragIndex[] = { -1, -1 };
    // The crosshair is drawn only when the drag cell lies on the board. Coordinate highlighting
    // uses dragIndex, and -1 disables it.
    if (dragging && (showCrosshair || highlightCoordinates))
    {
      dragIndex[0] = Math.round((touchPoint[0] - origin[0]) / cellStep[0]);
      dragIndex[1] = Math.round((boardEnd[1] - touchPoint[1]) / cellStep[1]);
      if (showCrosshair && (dragIndex[0] >= 0) && (dragIndex[1] >= 0)
        && (dragIndex[0] < boardSize[0]) && (dragIndex[1] < boardSize[1]))
      {
        cursorPaint.setStrokeWidth(lineThickness + 1);
        float pos[] = { dragIndex[0] * cellStep[0] + origin[0],
          boardEnd[1] - cellStep[1] * dragIndex[1] };
        canvas.drawLine(origin[xAxis], pos[yAxis], boardEnd[xAxis], pos[yAxis], cursorPaint);
        canvas.drawLine(pos[xAxis], origin[yAxis], pos[xAxis], boardEnd[yAxis], cursorPaint);
      }
      if (!highlightCoordinates)
        dragIndex[1] = dragIndex[0] = -1;
    }

    // draw star points
    if (allowHoshi)
    {
      boolean oddVertical = (boardSize[xAxis] & 1) > 0;
      boolean oddHorizontal = (boardSize[yAxis] & 1) > 0;
      boolean center = oddVertical && oddHorizontal;
      // A 7x7 board gets only the center: corners need at least 7 on both sides and, on an odd by
      // odd board, at least 8 on one side.
      boolean corners = (boardSize[0] >= 7) && (boardSize[1] >= 7)
        && (!center || (boardSize[0] >= 8) || (boardSize[1] >= 8));
      boolean middleHorizontal = oddVertical
        && (boardSize[xAxis] >= 15) && (boardSize[yAxis] > 7);
      boolean middleVertical = oddHorizontal
        && (boardSize[yAxis] >= 15) && (boardSize[xAxis] > 7);
      int fringeOffset = ((boardSize[0] > 12) && (boardSize[1] > 12)) ? 3 : 2;
      int inset[] = { (boardSize[0] - 1 - fringeOffset * 2) * cellStep[0],
        (boardSize[1] - 1 - fringeOffset * 2) * cellStep[1] };
      int middle[] = { inset[0] >> 1, inset[1] >> 1 };
      int loc[] = new int[] { cellStep[0] * fringeOffset + origin[0],
        fringeOffset * cellStep[1] + origin[1] };
      // i walks nine candidate points. A case that does not apply increments i and continues,
      // which skips its paired case. Case 5 sets i to 9 to end the loop when there are no corners.
      for (int i = 0; i < 9; i++)
      {
        cur[0] = loc[0];
        cur[1] = loc[1];
        switch (i)
        {
        case 0: // center
          if (center)
          {
            cur[0] += middle[0];
            cur[1] += middle[1];
            break;
          }
          i++;
          // fall through
        case 1: // middle of first edge, paired with case 2
          if (middleHorizontal)
          {
            cur[0] += middle[0];
            break;
          }
          i++;
          continue;
        case 2: // middle of opposite edge
          cur[0] += middle[0];
          cur[1] += inset[1];
          break;
        case 3: // middle of second edge, paired with case 4
          if (!middleVertical)
          {
            i++;
            continue;
          }
          cur[1] += middle[1];
          break;
        case 4: // middle of opposite edge
          cur[1] += middle[1];
          cur[0] += inset[0];
          break;
        case 5: // corners
          if (!corners)
          {
            i = 9;
            continue;
          }
          break;
        case 6:
          cur[0] += inset[0];
          break;
        case 7:
          cur[1] += inset[1];
          break;
        case 8:
          cur[0] += inset[0];
          cur[1] += inset[1];
          break;
        default:
          continue;
        }
        canvas.drawRect(cur[xAxis] - radius, cur[yAxis] - radius,
          cur[xAxis] + radius, cur[yAxis] + radius, markerPaint);
      }
    }

    // draw edge labels
    int label[] = new int[] { 0, 0 };
    if (drawCoordinates)
    {
      float size = Math.abs(cellStep[yAxis]) * 0.35f;
      labelPaints[0].setTextSize(size);
      labelPaints[1].setTextSize(size);
      // Label size follows the row step. Half of the negative ascent moves the text down so it
      // centers on the line.
      int baselineOffset = Math.round(labelPaints[0].ascent() / 2);
      cur[0] = origin[0];
      // Row numbers count from 1 at boardEnd[1] and are drawn 0.7 cell outside both edges.
      label[1] = cur[1] = boardEnd[1];
      label[0] = boardEnd[0];
      int dx = Math.round(cellStep[0] * 0.7f);
      cur[0] -= dx;
      label[0] += dx;
      cur[yAxis] -= baselineOffset;
      label[yAxis] -= baselineOffset;
      for (int i = 0; i < boardSize[1]; i++)
      {
        boolean b = (dragIndex[1] == i);
        canvas.drawText(String.valueOf(i + 1), cur[xAxis],
          cur[yAxis], labelPaints[b ? 1 : 0]);
        canvas.drawText(String.valueOf(i + 1), label[xAxis],
          label[yAxis], labelPaints[b ? 1 : 0]);
        cur[1] -= cellStep[1];
        label[1] -= cellStep[1];
      }
      label[0] = cur[0] = origin[0];
      cur[1] = Math.round(cellStep[1] * 0.7f) + boardEnd[1];
      label[1] = origin[1] - Math.round(cellStep[1] * 0.7f);
      cur[yAxis] -= baselineOffset;
      label[yAxis] -= baselineOffset;
      for (int i = 0; i < boardSize[0]; i++)
      {
        boolean b = (dragIndex[0] == i);
        // the letter I is skipped
        String letter = String.valueOf((char) (i + 65 + ((i > 7) ? 1 : 0)));
        canvas.drawText(letter, cur[xAxis], cur[yAxis], labelPaints[b ? 1 : 0]);
        canvas.drawText(letter, label[xAxis], label[yAxis], labelPaints[b ? 1 : 0]);
        cur[0] += cellStep[0];
        label[0] += cellStep[0];
      }
    }

    // draw each stone on the board
    stoneInset = (int) ((useImages ? 0.4886f : 0.5) * min);
    cur[0] = origin[0];
    for (int ix = 0; ix < boardSize[0]; ix++)
    {
      // getColumn is a bitmask with bit iy set for a stone at (ix, iy). Shifting right walks the
      // rows from boardEnd[1]; empty columns are skipped.
      long cache = root.occupiedMask(ix);
      if (cache != 0)
      {
        cur[1] = boardEnd[1];
        for (int iy = 0; iy < boardSize[1]; iy++)
        {
          if ((cache & 1) != 0)
          {
            drawStone(canvas, cur[xAxis], cur[yAxis], game.colorAt(ix, iy));
            // mark dead stones while scoring
            if (viewMode == ClickMode.SCORE)
            {
              // Dead stones get a cross in the paint of the other color index.
              if ((root == game.current) && game.isDeadStone(ix, iy))
              {
                canvas.drawLine(cur[xAxis] - cellStep[xAxis] / 4,
                  cur[yAxis] - cellStep[yAxis] / 4,
                  cellStep[xAxis] / 4 + cur[xAxis],
                  cellStep[yAxis] / 4 + cur[yAxis],
                  markPaints[root.colorAt(ix, iy) ^ 1]);
                canvas.drawLine(cur[xAxis] - cellStep[xAxis] / 4,
                  cellStep[yAxis] / 4 + cur[yAxis],
                  cellStep[xAxis] / 4 + cur[xAxis],
                  cur[yAxis] - cellStep[yAxis] / 4,
                  markPaints[root.colorAt(ix, iy) ^ 1]);
              }
            }
          }
          cache >>= 1;
          cur[1] -= cellStep[1];
        }
      }
      cur[0] += cellStep[0];
    }

    // mark the last move
    if (showLastMove && (viewMode == ClickMode.NORMAL))
    {
      Move last = root.copyMove();
      byte column = last.column;
      // Moves with a negative column have no point and get no mark.
      if (column >= 0)
      {
        cur[0] = column * cellStep[0] + origin[0];
        cur[1] = boardEnd[1] - last.row * cellStep[1];
        canvas.drawCircle(cur[xAxis], cur[yAxis], baseRadius * 0.333f,
          territoryPaints[last.getColor()]);
      }
    }

    // mark the moves of the variations
    if (showVariations)
    {
      ghostPaints[0].setStrokeWidth(baseRadius / 8);
      ghostPaints[1].setStrokeWidth(baseRadius / 8);
      for (Move move : root.node.getChildMoves())
      {
        byte column = move.column;
        if (column >= 0)
        {
          cur[0] = column * cellStep[0] + origin[0];
          cur[1] = boardEnd[1] - move.row * cellStep[1];
          canvas.drawCircle(cur[xAxis], cur[yAxis], baseRadius * 0.5f, ghostPaints[move.color]);
        }
      }
    }

    // draw move numbers
    if ((padCode > 0) || !currentOnly)
    {
      // markerSet holds the cells numbered in this draw, so each cell shows at most one number.
      markerSet.clear();
      if (currentOnly)
      {
        // number the stones still on the board, walking back to the last
        // break in the numbering
        while (true)
        {
          // Walking backward, the first move seen at a cell is the latest one there. It is
          // numbered only if the board still has that move's color at the cell. The walk stops at
          // a gap in move numbers, at the root, or after a move whose shown number is 0. Example:
          // with padCode 2, move 237 shows 37 and the walk ends at move 200.
          Move move = displayNode.move;
          if (move != null)
          {
            byte column = move.column;
            if ((column >= 0) && !markerSet.get(column, move.row))
            {
              int num = displayNode.depth;
              if (padCode == 2)
                num %= 100;
              if (root.colorAt(move.column, move.row) == move.color)
              {
                drawMoveNumber(move, num, canvas);
                markerSet.set(move.column, move.row);
              }
              if (num == 0)
                break;
            }
          }
          Game.GameNode parent = displayNode.parent;
          if ((parent == null) || (displayNode.depth != parent.depth + 1))
            break;
          displayNode = parent;
        }
      }
      else
      {
        // locate the last break in the numbering
        if (padCode == 2)
        {
          // With padCode 2 the sequence also starts at a move whose number is a multiple of 100.
          while (true)
          {
            Game.GameNode parent = displayNode.parent;
            if (parent == null)
              break;
            int num = displayNode.depth;
            if ((num != parent.depth + 1) || (num % 100 == 0))
              break;
            displayNode = parent;
          }
        }
        else
        {
          while (true)
          {
            Game.GameNode parent = displayNode.parent;
            if ((parent == null) || (displayNode.depth != parent.depth + 1))
              break;
            displayNode = parent;
          }
        }

        // draw the stones that have been removed since then
        cur[0] = origin[0];
        for (int ix = 0; ix < boardSize[0]; ix++)
        {
          // Stones present at the start of the sequence but gone now are drawn again, so they
          // remain visible under their numbers.
          long cache = displayNode.occupiedMask(ix) & ~root.occupiedMask(ix);
          if (cache != 0)
          {
            cur[1] = boardEnd[1];
            for (int iy = 0; iy < boardSize[1]; iy++)
            {
              if ((cache & 1) != 0)
                drawStone(canvas, cur[xAxis], cur[yAxis], displayNode.colorAt(ix, iy));
              cache >>= 1;
              cur[1] -= cellStep[1];
            }
          }
          cur[0] += cellStep[0];
        }

        // draw the moves from there up to the current node
        boolean doneFirst = false;
        while (true)
        {
          Move m = displayNode.move;
          // Moves with a negative column, or with bit 2 set in their color, are skipped.
          if ((m != null) && (m.column >= 0) && ((m.color & 2) == 0))
          {
            int num = displayNode.depth;
            if (padCode == 2)
              num %= 100;
            // First move at a cell: draw its stone if the board no longer has that color there,
            // number it, and record its number in moveNumbers for the report below.
            if (!markerSet.get(m.column, m.row))
            {
              int onBoard = root.colorAt(m.column, m.row);
              byte color = m.color;
              if (onBoard != color)
              {
                cur[0] = m.column * cellStep[0] + origin[0];
                cur[1] = boardEnd[1] - m.row * cellStep[1];
                drawStone(canvas, cur[xAxis], cur[yAxis], color);
              }
              if (padCode > 0)
                drawMoveNumber(m, num, canvas);
              markerSet.set(m.column, m.row);
              moveNumbers[m.column * boardSize[1] + m.row] = (short) num;
            }
            else if (reportMissing && (lastDrawn != root))
            {
              // report moves played on an occupied cell
              if (doneFirst)
                mainActivity.appendLog(",");
              else
                mainActivity.appendResourceMessage(nl.evmera.gridmaster.R.string.MissingMoves, ": ");
              // Later moves on an already numbered cell are reported only when the node shown
              // differs from lastDrawn, so a redraw does not repeat the message. With padCode set,
              // the entry reads like B45@12: black move 45 on the cell numbered 12.
              StringBuilder builder = new StringBuilder();
              if (padCode > 0)
              {
                builder.append(m.color == blackIndex ? "B" : "W");
                builder.append(num);
                builder.append("@");
                builder.append(moveNumbers[m.column * boardSize[1] + m.row]);
              }
              else
              {
                builder.append("(");
                builder.append(num);
                builder.append(")");
                builder.append(m.toString());
              }
              mainActivity.appendLog(builder.toString());
              doneFirst = true;
            }
          }
          // stop when reaching current node
          Game.GameNode next = displayNode.child;
          // The walk ends at root, the node being shown.
          if ((next == null) || (displayNode == root))
            break;
          displayNode = next;
        }
        if (doneFirst)
          mainActivity.appendLog("\n");
      }
    }

    // draw score
    if ((viewMode == ClickMode.SCORE) && (root == game.current))
    {
      // Squares 0.8 cell wide cover territory and dead stones; a status below 2 selects the
      // owner's paint.
      dropOffs[0] = Math.round(cellStep[0] * 0.8f);
      dropOffs[1] = Math.round(cellStep[1] * 0.8f);
      cur[0] = origin[0] - dropOffs[0] / 2;
      for (int ix = 0; ix < boardSize[0]; ix++)
      {
        cur[1] = boardEnd[1] - dropOffs[1] / 2;
        for (int iy = 0; iy < boardSize[1]; iy++)
        {
          int status = game.ownerAt(ix, iy);
          if ((status < 2) && (root.isEmpty(ix, iy) || game.isDeadStone(ix, iy)))
            canvas.drawRect(cur[xAxis], cur[yAxis], cur[xAxis] + dropOffs[xAxis],
              cur[yAxis] + dropOffs[yAxis], scorePaints[status]);
          cur[1] -= cellStep[1];
        }
        cur[0] += cellStep[0];
      }
    }

    // draw text and markers
    drawLabels(mainActivity.isSearchPanelShown() ? mainActivity.searchResults.getLabels()
      : root.node.getVariationLabels(), canvas, 4);
    // Markup is drawn only when the root flags have bit 2. TB and TW are skipped in score mode,
    // where the squares above take their place. VW highlights come after dimming and also refresh
    // cellSet for handleTap.
    if ((grid & 2) != 0)
    {
      dotPaints[blackIndex].setStrokeWidth(baseRadius / 12);
      dotPaints[whiteIndex].setStrokeWidth(baseRadius / 12);
      if (viewMode != ClickMode.SCORE)
      {
        dropOffs[0] = Math.round(cellStep[0] * 0.8f);
        dropOffs[1] = Math.round(cellStep[1] * 0.8f);
        drawRects(list.getPoints(SgfDocument.PropertyType.TB), canvas, dropOffs[0], dropOffs[1],
          scorePaints[blackIndex]);
        drawRects(list.getPoints(SgfDocument.PropertyType.TW), canvas, dropOffs[0], dropOffs[1],
          scorePaints[whiteIndex]);
      }
      drawDimmed(root.getPropertyList(SgfDocument.PropertyType.DD), canvas);
      drawCellHighlights(root.getPropertyList(SgfDocument.PropertyType.VW), canvas, fillPaints[viewMode.ordinal()]);
      drawLabels(list.getLabels(), canvas, -1);
      drawTriangles(list.getPoints(SgfDocument.PropertyType.TR), canvas);
      drawSquares(list.getPoints(SgfDocument.PropertyType.SQ), canvas);
      drawCircles(list.getPoints(SgfDocument.PropertyType.CR), canvas);
      drawSelections(list.getPoints(SgfDocument.PropertyType.SL), canvas);
      drawCrosses(list.getPoints(SgfDocument.PropertyType.MA), canvas);
      drawSegments(list.getPointPairs(SgfDocument.PropertyType.LN), canvas);
      drawArrows(list.getPointPairs(SgfDocument.PropertyType.AR), canvas);
    }

    if (dragging)
    {
      if (viewMode != ClickMode.NORMAL)
      {
        if (viewMode == ClickMode.SHIFT)
        {
          // In shift mode a translucent stone of the source color previews the target; nothing is
          // shown when the drag began on a cell without a stone.
          if (shiftIndex < 2)
            canvas.drawCircle(touchPoint[xAxis], touchPoint[yAxis], baseRadius,
              stonePaints[shiftIndex + 2]);
        }
        else if (viewMode == ClickMode.SELECT)
        {
          if (selectText != null) // draw text in drag position
          {
            float size = cellStep[yAxis] * 0.667f;
            if (selectText.length() > 2) // strings longer than two chars need
              size = size * 2.0f / selectText.length(); // additional adjustment
            textPaints[3].setTextSize(size);
            canvas.drawText(selectText, touchPoint[xAxis],
              touchPoint[yAxis] - textPaints[3].ascent() / 3, textPaints[3]);
          }
          else if (selectStart[0] != -1)
          {
            // Preview the range from the start cell to the current drag cell with the pending
            // action's own drawing.
            dragIndex[0] = Math.round((touchPoint[0] - origin[0]) / cellStep[0]);
            dragIndex[1] = Math.round((boardEnd[1] - touchPoint[1]) / cellStep[1]);
            if (pendingAction == SgfDocument.PropertyType.AR)
              drawArrows(list.makeRange(selectStart[0],
                selectStart[1], dragIndex[0], dragIndex[1]), canvas);
            else if (pendingAction == SgfDocument.PropertyType.LN)
              drawSegments(list.makeRange(selectStart[0],
                selectStart[1], dragIndex[0], dragIndex[1]), canvas);
            else if (pendingAction == SgfDocument.PropertyType.DD)
              drawCellBox(selectStart[0], selectStart[1],
                dragIndex[0], dragIndex[1], canvas, selectionPaint);
            else if (pendingAction == SgfDocument.PropertyType.VW)
              drawCellBox(selectStart[0], selectStart[1],
                dragIndex[0], dragIndex[1], canvas, selectionPaint);
          }
          else if (pendingAction == SgfDocument.PropertyType.AB)
            canvas.drawCircle(touchPoint[xAxis], touchPoint[yAxis], baseRadius,
              stonePaints[blackIndex + 2]);
          else if (pendingAction == SgfDocument.PropertyType.AW)
            canvas.drawCircle(touchPoint[xAxis], touchPoint[yAxis], baseRadius,
              stonePaints[whiteIndex + 2]);
          else
          {
            // default drag position is shown as cross during selection
            canvas.drawLine(touchPoint[xAxis] - cellStep[xAxis] / 4, touchPoint[yAxis]
              - cellStep[yAxis] / 4, touchPoint[xAxis] + cellStep[xAxis] / 4,
              touchPoint[yAxis] + cellStep[yAxis] / 4, markPaints[2]);
            canvas.drawLine(touchPoint[xAxis] - cellStep[xAxis] / 4, touchPoint[yAxis]
              + cellStep[yAxis] / 4, touchPoint[xAxis] + cellStep[xAxis] / 4,
              touchPoint[yAxis] - cellStep[yAxis] / 4, markPaints[2]);
          }
        }
        else
        {
          // other modes: draw cross in the drag position
          canvas.drawLine(touchPoint[xAxis] - cellStep[xAxis] / 4, touchPoint[yAxis]
            - cellStep[yAxis] / 4, touchPoint[xAxis] + cellStep[xAxis] / 4,
            touchPoint[yAxis] + cellStep[yAxis] / 4, markPaints[2]);
          canvas.drawLine(touchPoint[xAxis] - cellStep[xAxis] / 4, touchPoint[yAxis]
            + cellStep[yAxis] / 4, touchPoint[xAxis] + cellStep[xAxis] / 4,
            touchPoint[yAxis] - cellStep[yAxis] / 4, markPaints[2]);
        }
      }
      else
        canvas.drawCircle(touchPoint[xAxis], touchPoint[yAxis], baseRadius,
          stonePaints[root.toPlay + 2]);

      // pan to keep the drag position visible
      if (zooming && (zoomScale > 1.0f))
      {
        // Auto-pan while dragging in the outer 15% of a zoomed-in view. The speed per frame is 1
        // px plus 1/16 of the distance past the 15% line. Example: view 1000 wide, pointer at x 50
        // gives shiftX -7.25. Diagonal moves are divided by 1.41 so the speed stays similar, and a
        // repaint 50 ms later keeps panning while the finger rests.
        float width = viewWidth;
        float xDiff = 0.15f * width - touchPoint[xAxis];
        float shiftX;
        if (xDiff > 0)
          shiftX = -(xDiff / 16 + 1);
        else
        {
          float over = touchPoint[xAxis] - width * 0.85f;
          if (over > 0)
            shiftX = over / 16 + 1;
          else
            shiftX = 0;
        }
        float height = viewHeight;
        float yDiff = 0.15f * height - touchPoint[yAxis];
        float shiftY;
        if (yDiff > 0)
          shiftY = -(yDiff / 16 + 1);
        else
        {
          float over = touchPoint[yAxis] - height * 0.85f;
          if (over > 0)
            shiftY = over / 16 + 1;
          else
            shiftY = 0;
        }
        if ((shiftX != 0) || (shiftY != 0))
        {
          if ((shiftX != 0) && (shiftY != 0))
          {
            shiftX /= 1.41f;
            shiftY /= 1.41f;
          }
          panOffset[0] += shiftX;
          panOffset[1] += shiftY;
          postInvalidateDelayed(50);
        }
      }
    }

    // make current node the last drawn node
    lastDrawn = root;
  }

  /**
   * Scales and offsets the color channels of a paint.
   *
   * @param paint
   *          paint to adjust.
   */
  public final void tintPaint(Paint paint)
  {
    int color = paint.getColor();
    int r = clampChannel((color >> 16) & 0xff, colorScale, colorOffset);
    int g = clampChannel((color >> 8) & 0xff, colorScale, colorOffset);
    int b = clampChannel(color & 0xff, colorScale, colorOffset);
    // Alpha is kept; each RGB channel is scaled, offset and limited to 0..255 by clampChannel.
    paint.setColor((color & ~0xffffff) | ((r << 16) | (g << 8) | b));
  }

  /**
   * Draws a number for the appropriate move at the position of the underlying
   * stone.
   *
   * @param move
   *          move being numbered.
   * @param num
   *          number of the move to print.
   * @param canvas
   *          canvas to draw on.
   */
  public final void drawMoveNumber(Move move, int num, Canvas canvas)
  {
    // Example: step 30 gives size 20. Three digits shrink it to 13.3 and four to 10. The baseline
    // drops by a third of the size to center the number vertically.
    float size = Math.abs(cellStep[yAxis]) * 0.667f;
    int brc[] = new int[2];
    brc[0] = cellStep[0] * move.column + origin[0];
    brc[1] = boardEnd[1] - cellStep[1] * move.row;
    // The number uses the text paint of the other color so it contrasts with the stone.
    Paint paint = textPaints[(move.color & 1) ^ 1];
    String text = String.valueOf(num);
    if (text.length() > 2) // strings longer than two chars need
      size = size * 2.0f / text.length(); // additional adjustment
    paint.setTextSize(size);
    canvas.drawText(text, brc[xAxis], size * 0.333f + brc[yAxis], paint);
  }

  /**
   * Apply the specified settings.
   *
   * @param settings
   *          settings to apply.
   */
  public void applySettings(Settings settings)
  {
    orientation = settings.axisOrigin;

    // check whether small-scale flag changed
    float aspect = settings.aspectRatio;
    // A change of smallScale (|aspect| < 1) needs the pattern reloaded, so patternBitmap and the
    // cached board size are cleared.
    boolean newSmallScale = Math.abs(aspect) < 1;
    if (newSmallScale != smallScale)
    {
      smallScale = newSmallScale;
      patternBitmap = null;
      cachedBoardSize = -1;
    }

    // a negative value fixes the aspect ratio of the cells
    if (aspect < 0)
    {
      // A negative aspect fixes the cell ratio (fixedAspect). A positive value below 1 is
      // inverted, so only the ratio of the longer to the shorter step matters. Example: -0.8 gives
      // aspectLimit 0.8 and inverseAspect 1.25; 0.8 gives aspectLimit 1.25.
      aspect = -aspect;
      fixedAspect = true;
    }
    else
    {
      if (aspect < 1)
        aspect = 1 / aspect;
      fixedAspect = false;
    }
    if (aspect < 0.5f)
      aspect = 0.5f;
    else if (aspect > 2)
      aspect = 2;
    aspectLimit = aspect;
    inverseAspect = 1 / aspectLimit;

    // check whether the paints need to be refreshed
    boolean update = adjustColors != settings.adjustBrightnessAndContrast;
    adjustColors = settings.adjustBrightnessAndContrast;
    if (adjustColors)
    {
      int contrast = settings.contrast;
      // The scale is contrast / 10 and the offset is (brightness - contrast) * 12.75, where 12.75
      // is 255 / 20. Example: contrast 10 and brightness 10 give scale 1 and offset 0, leaving
      // colors unchanged; contrast 12 and brightness 10 give 1.2 and -25.5.
      float newColorScale = contrast * 0.1f;
      float newColorOffset = (settings.brightness - contrast) * 12.75f;
      if ((newColorScale != colorScale) || (newColorOffset != colorOffset))
      {
        colorOffset = newColorOffset;
        colorScale = newColorScale;
        update = true;
      }
    }
    if (invertColors != settings.invertColors)
    {
      invertColors = settings.invertColors;
      update = true;
    }
    if (oneColor != settings.oneColor)
    {
      oneColor = settings.oneColor;
      update = true;
    }
    if (boardStyle != settings.graphicsStyle)
    {
      boardStyle = settings.graphicsStyle;
      cachedBoardSize = -1;
      update = true;
    }

    // refreshPaints also resets the cached sizes, so the next draw rebuilds the bitmaps.
    if (update)
    {
      refreshPaints();
    }

    // Style 0 uses the board pattern, styles 0 and 1 use stone images, and style 3 uses the grey
    // palette in refreshPaints.
    usePattern = (boardStyle == 0);
    useImages = (boardStyle < 2);
    // Without images, stones of outlinedColor get an outline in drawStone; oneColor sets it to 2.
    outlinedColor = invertColors ? blackIndex : whiteIndex;
    if (oneColor)
      outlinedColor = 2;
    stoneSizeRatio = settings.hoshiSize * 0.0833f;
    gridWidthRatio = settings.lineSize * 0.028f;
    showLastMove = settings.showLastMove;
    showVariations = settings.showNextMove;
    soundPlayer.applySettings(settings);

    labelMode = settings.treeStyle;
  }

  /**
   * Draw arrow objects for every range specified in the input list.
   *
   * @param points list of ranges to draw.
   * @param canvas canvas to draw onto.
   */
  public final void drawArrows(ArrayList<SgfDocument.PointRange> points, Canvas canvas)
  {
    if (points == null)
      return;
    // The local origin and target hide the field; this.origin is the board origin.
    int origin[] = new int[] { 0, 0 };
    int target[] = new int[] { 0, 0 };
    lineWorkPaint.setStrokeWidth(baseRadius / 6);
    for (SgfDocument.PointRange range : points)
    {
      origin[0] = range.from.col * cellStep[0] + this.origin[0];
      origin[1] = boardEnd[1] - range.from.row * cellStep[1];
      target[0] = range.to.col * cellStep[0] + this.origin[0];
      target[1] = boardEnd[1] - range.to.row * cellStep[1];
      float diffX = target[xAxis] - origin[xAxis];
      float diffY = target[yAxis] - origin[yAxis];
      // The direction is scaled to 1.33 stone radii; each head stroke goes back along it and half
      // as far sideways.
      float len = baseRadius * 1.33f / (float) Math.sqrt(diffY * diffY + diffX * diffX);
      diffX *= len;
      diffY *= len;
      canvas.drawLine(origin[xAxis], origin[yAxis], target[xAxis], target[yAxis],
        lineWorkPaint);
      canvas.drawLine(target[xAxis], target[yAxis], target[xAxis] - diffY / 2 - diffX, target[yAxis]
        + diffX / 2 - diffY, lineWorkPaint);
      canvas.drawLine(target[xAxis], target[yAxis], target[xAxis] + diffY / 2 - diffX, target[yAxis]
        - diffX / 2 - diffY, lineWorkPaint);
    }
  }

  /**
   * Draws text labels at their positions on the board.
   *
   * @param labels list of labels to draw.
   * @param canvas canvas to draw onto.
   * @param forced index of text paint to use if >= 0.
   */
  public final void drawLabels(ArrayList<SgfDocument.Label> labels, Canvas canvas, int forced)
  {
    if (labels == null)
      return;
    float baseSize = Math.abs(cellStep[yAxis]) * 0.667f;
    int draw[] = new int[] { 0, 0 };
    Paint.Align align = textPaints[0].getTextAlign();
    boolean extend = false;
    for (SgfDocument.Label label : labels)
    {
      SgfDocument.Point point = label.point;
      int px = point.col;
      int py = point.row;
      draw[0] = cellStep[0] * px + origin[0];
      draw[1] = boardEnd[1] - cellStep[1] * py;
      Paint paint;
      // The text color follows the stone under the label. On any other code a disc of board fill
      // is drawn first, clearing the grid lines behind the text.
      int color = game.colorAt(px, py);
      switch (color)
      {
      case 0:
        paint = textPaints[forced >= 0 ? forced : 1];
        break;
      case 1:
        paint = textPaints[forced >= 0 ? forced : 0];
        break;
      default:
        canvas.drawCircle(draw[xAxis], draw[yAxis], baseRadius * 0.9f,
          fillPaints[viewMode.ordinal()]);
        paint = textPaints[forced >= 0 ? forced : 2];
        break;
      }
      int len = label.text.length();
      // For labels longer than 2 characters: a trailing space alone aligns left, a third of a cell
      // left of the point; a leading space alone aligns right, a third of a cell to the right;
      // both center. The one or two spaces are then left out of the length used for sizing.
      if (len > 2)
      {
        // leading and trailing spaces indicate justification
        int offset = (label.text.charAt(0) == ' ') ? 1 : 0;
        boolean fromLeft = (label.text.charAt(len - 1) == ' ');
        if (fromLeft && (offset == 0))
        {
          paint.setTextAlign(Paint.Align.LEFT);
          draw[xAxis] = (int) (draw[xAxis] - Math.abs(cellStep[xAxis]) * 0.333f);
          len--;
          extend = true;
        }
        else if ((offset == 0) || fromLeft)
        {
          if (offset != 0)
          {
            paint.setTextAlign(Paint.Align.CENTER);
            len -= 2;
            extend = true;
          }
        }
        else
        {
          paint.setTextAlign(Paint.Align.RIGHT);
          draw[xAxis] = (int) (Math.abs(cellStep[xAxis]) * 0.333f + draw[xAxis]);
          len--;
          extend = true;
        }
      }
      float size;
      // Up to 2 characters use 2/3 of a cell, 3 and 4 characters shrink by 2/len, and longer texts
      // stay at half size. Example: step 30 with 6 characters gives size 10.
      if (len > 2)
        size = 2.0f * baseSize / ((len <= 4) ? len : 4);
      else
        size = baseSize;
      paint.setTextSize(size);
      canvas.drawText(label.text, draw[xAxis], size * 0.333f + draw[yAxis], paint);
      // Alignment is restored because text paints are shared between labels and with move numbers.
      if (extend)
        paint.setTextAlign(align);
    }
  }

  /**
   * Draw rectangles of the given size centered on the listed points.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   * @param dx
   *          width of the rectangles.
   * @param dy
   *          height of the rectangles.
   * @param pnt
   *          paint to use.
   */
  public final void drawRects(ArrayList<SgfDocument.Point> points, Canvas canvas, int dx, int dy, Paint pnt)
  {
    if (points == null)
      return;
    int rect[] = new int[] { 0, 0 };
    int brc[] = new int[] { 0, 0 };
    // Each rectangle is dx by dy, centered on its intersection.
    int offsX = origin[0] - dx / 2;
    int offsY = boardEnd[1] - dy / 2;
    for (SgfDocument.Point point : points)
    {
      rect[0] = point.col * cellStep[0] + offsX;
      rect[1] = offsY - point.row * cellStep[1];
      brc[0] = rect[0] + dx;
      brc[1] = rect[1] + dy;
      canvas.drawRect(rect[xAxis], rect[yAxis], brc[xAxis], brc[yAxis], pnt);
    }
  }

  /**
   * Indicates whether the board lies completely outside of the view.
   *
   * @return whether nothing of the board is visible.
   */
  public final boolean isOffscreen()
  {
    // Relies on boardRect being ordered by drawBoard.
    return boardRect[0] > viewWidth || boardRect[2] < 0
      || boardRect[1] > viewHeight || boardRect[3] < 0;
  }

  /**
   * Determines whether a point with the given position is near the board area.
   *
   * @param x
   *          x-coordinate to check.
   * @param y
   *          y-coordinate to check.
   * @param margin
   *          distance the point may lie outside of the grid.
   * @return whether the point is near the board.
   */
  public final boolean isNear(float x, float y, float margin)
  {
    // Either order of origin and boardEnd is accepted, because flips swap them; margin widens the
    // grid on every side.
    return
      ((((x + margin) > origin[0] && (x - margin) < boardEnd[0])
        || (((x + margin) > (boardEnd[0]) && (x - margin) < origin[0])))
      && (((y + margin) > origin[1] && (y - margin) < boardEnd[1])
        || (((y + margin) > (boardEnd[1]) && (y - margin) < origin[1]))));
  }

  /**
   * Scales and offsets a color channel, limited to the range 0..255.
   */
  public final int clampChannel(float value, float scale, float offset)
  {
    // Example: scale 1.2, offset -25.5, channel 200 gives 214.5, returned as 214.
    float result = value * scale + offset;
    if (result < 0)
      result = 0;
    else if (result > 255)
      result = 255;
    return (int) result;
  }

  /**
   * Draws the sibling subtrees of a node above and below it.
   *
   * @param canvas
   *          canvas to draw onto.
   * @param node
   *          node whose siblings are drawn.
   * @param x
   *          horizontal coordinate.
   * @param y
   *          vertical coordinate.
   * @param parentX
   *          horizontal coordinate of the parent.
   * @param parentY
   *          vertical coordinate of the parent.
   * @param margin
   *          horizontal envelope index.
   * @param depth
   *          move number of the node.
   */
  public final void drawChildren(Canvas canvas, SgfDocument.GameNode node, int x, int y,
    int parentX, int parentY, int margin, int depth)
  {
    SgfDocument.GameNode parent = node.parent;
    if (parent != null)
    {
      int size = parent.children.size();
      if (size > 1)
      {
        // Siblings before the node go count - i cells above it, those after go i - count cells
        // below. Each side is drawn nearest first, so the envelope pushes farther siblings
        // outward.
        int count = node.parent.children.indexOf(node);

        // draw sibling subtrees above node
        for (int i = count - 1; i >= 0; i--)
          drawSubtree(canvas, node.parent.children.get(i), x, (i - count) * cellSize + y,
            parentX, parentY, margin, depth);

        // draw sibling subtrees below node
        for (int i = count + 1; i < size; i++)
          drawSubtree(canvas, node.parent.children.get(i), x, (i - count) * cellSize + y,
            parentX, parentY, margin, depth);
      }
    }
  }

  /**
   * Draw circle-marks according to coordinates from the input list.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   */
  public final void drawCircles(ArrayList<SgfDocument.Point> points, Canvas canvas)
  {
    if (points == null)
      return;
    float radius = baseRadius * 0.5f;
    int draw[] = new int[] { 0, 0 };
    for (SgfDocument.Point point : points)
    {
      int px = point.col;
      int py = point.row;
      draw[0] = cellStep[0] * px + origin[0];
      draw[1] = boardEnd[1] - cellStep[1] * py;
      canvas.drawCircle(draw[xAxis], draw[yAxis], radius,
        dotPaints[game.colorAt(px, py) ^ 1]);
    }
  }

  /**
   * Draws a node and its descendants onto the canvas.
   *
   * @param canvas
   *          canvas to draw on.
   * @param node
   *          node to draw.
   * @param x
   *          horizontal coordinate.
   * @param y
   *          vertical coordinate.
   * @param parentX
   *          horizontal coordinate of the parent.
   * @param parentY
   *          vertical coordinate of the parent.
   * @param margin
   *          horizontal envelope index.
   * @param depth
   *          move number of node.
   */
  public final void drawSubtree(Canvas canvas, SgfDocument.GameNode node, int x, int y,
    int parentX, int parentY, int margin, int depth)
  {
    SgfDocument.GameNode current = node;
    while (true)
    {
      // the node's position becomes the parent position of its children
      parentY = drawNode(canvas, current, x, y, parentX, parentY, margin, depth);
      // Children of a node that is not loaded are not drawn.
      if (current.dataOffset > 0)
        return;
      ArrayList<SgfDocument.GameNode> children = current.children;
      if (children == null)
        return;
      int size = children.size();
      if (size == 0)
        return;
      int step = cellSize;
      int nextX = x + step;
      // Stops when the next column would start at or beyond maxX.
      if (nextX >= maxX)
        return;
      margin++;
      margin &= 0x1ff;
      depth++;
      int mainY = centerY;
      int direction;
      // Above the center line, children fan upward. The first child moves one cell toward the
      // center if that row is clear of the upper envelope in the next three columns; otherwise it
      // keeps the parent's row. Below the center line the same applies mirrored. On the center
      // line, and for a single child below it, children start in the parent's row and fan
      // downward.
      if (parentY < mainY)
      {
        direction = -step;
        if (size > 1)
        {
          y = step + parentY;
          if ((y >= upperEnvelope[margin])
            || (y >= upperEnvelope[(margin + 1) & 0x1ff])
            || (y >= upperEnvelope[(margin + 2) & 0x1ff]))
            y = parentY;
        }
        else
          y = parentY;
      }
      else if ((size > 1) && (parentY > mainY))
      {
        y = parentY - step;
        direction = step;
        if (!((y > lowerEnvelope[margin])
          && (y > lowerEnvelope[(margin + 1) & 0x1ff])
          && (y > lowerEnvelope[(margin + 2) & 0x1ff])))
          y = parentY;
      }
      else
      {
        direction = step;
        y = parentY;
      }
      int i = 0;
      // Every child but the last recurses; the last continues this loop, so recursion depth grows
      // with branching, not with line length.
      while (i < size - 1)
      {
        drawSubtree(canvas, current.children.get(i), nextX, y, x, parentY, margin, depth);
        i++;
        y += direction;
      }
      // continue with the last child in this loop
      current = current.children.get(i);
      if (current == null)
        break;
      parentX = x;
      x = nextX;
    }
  }

  /**
   * Darkens the cells of the input list.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   */
  public final void drawDimmed(ArrayList<SgfDocument.Point> points, Canvas canvas)
  {
    if (points == null)
      return;
    int draw[] = new int[] { 0, 0 };
    // Each point gets a full cell of the translucent fillPaint, starting half a step before the
    // intersection.
    int baseX = origin[0] - cellStep[0] / 2;
    int baseY = boardEnd[1] - cellStep[1] / 2;
    for (SgfDocument.Point point : points)
    {
      draw[0] = point.col * cellStep[0] + baseX;
      draw[1] = baseY - point.row * cellStep[1];
      canvas.drawRect(draw[xAxis], draw[yAxis], draw[xAxis]
        + cellStep[xAxis], draw[yAxis] + cellStep[yAxis], fillPaint);
    }
  }

  /**
   * Sets the colors depending on the background color.
   */
  public final void updateBackgroundColors()
  {
    int index;
    // Only the RGB bits decide, so a transparent background with white color bits counts as white.
    if ((backgroundColor & 0xffffff) == 0xffffff)
    {
      titlePaint.setColor(0xff000000);
      subtitlePaint.setColor(0xff000000);
      lineOutlinePaint.setColor(0xff000000);
      index = blackIndex;
    }
    else
    {
      titlePaint.setColor(0xffffffff);
      subtitlePaint.setColor(0xffffffff);
      lineOutlinePaint.setColor(0xffffffff);
      index = whiteIndex;
    }
    // drawNode fills tree nodes of this color index; the others are only outlined.
    paletteIndex = (byte) index;
    stonePaint = stonePaints[paletteIndex];
  }

  /**
   * Draw line objects for every range specified in the input list.
   *
   * @param points list of ranges to draw.
   * @param canvas canvas to draw onto.
   */
  public final void drawSegments(ArrayList<SgfDocument.PointRange> points, Canvas canvas)
  {
    if (points == null)
      return;
    int origin[] = new int[] { 0, 0 };
    int target[] = new int[] { 0, 0 };
    lineWorkPaint.setStrokeWidth(baseRadius / 6);
    for (SgfDocument.PointRange range : points)
    {
      origin[0] = range.from.col * cellStep[0] + this.origin[0];
      origin[1] = boardEnd[1] - range.from.row * cellStep[1];
      target[0] = range.to.col * cellStep[0] + this.origin[0];
      target[1] = boardEnd[1] - range.to.row * cellStep[1];
      canvas.drawLine(origin[xAxis], origin[yAxis], target[xAxis], target[yAxis],
        lineWorkPaint);
    }
  }

  /**
   * Resets the zooming factor and panning offset.
   */
  public final void resetZoom()
  {
    // The layout returns to WRAP_CONTENT, and suppressTouch ignores the rest of the gesture until
    // a pointer is lifted.
    getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    panOffset[1] = 0;
    panOffset[0] = 0;
    zoomScale = 1.0f;
    zooming = false;
    suppressTouch = true;
    requestLayout();
    postInvalidate();
  }

  /**
   * Draw cross-marks according to coordinates from the input list.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   */
  public final void drawCrosses(ArrayList<SgfDocument.Point> points, Canvas canvas)
  {
    if (points == null)
      return;
    int draw[] = new int[] { 0, 0 };
    for (SgfDocument.Point point : points)
    {
      int px = point.col;
      int py = point.row;
      draw[0] = cellStep[0] * px + origin[0];
      draw[1] = boardEnd[1] - cellStep[1] * py;
      Paint paint = dotPaints[mainActivity.currentGame.colorAt(px, py) ^ 1];
      canvas.drawLine(draw[xAxis] - cellStep[xAxis] / 4,
        draw[yAxis] - cellStep[yAxis] / 4,
        cellStep[xAxis] / 4 + draw[xAxis],
        cellStep[yAxis] / 4 + draw[yAxis], paint);
      canvas.drawLine(draw[xAxis] - cellStep[xAxis] / 4,
        cellStep[yAxis] / 4 + draw[yAxis],
        cellStep[xAxis] / 4 + draw[xAxis],
        draw[yAxis] - cellStep[yAxis] / 4, paint);
    }
  }

  /**
   * Shows only the game tree from now on.
   */
  public void setRenderOnly()
  {
    renderOnly = true;
  }

  /**
   * Draw selection marks according to coordinates from the input list.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   */
  public final void drawSelections(ArrayList<SgfDocument.Point> points, Canvas canvas)
  {
    if (points == null)
      return;
    float radius = baseRadius * 0.333f;
    int draw[] = new int[] { 0, 0 };
    for (SgfDocument.Point point : points)
    {
      draw[0] = point.col * cellStep[0] + origin[0];
      draw[1] = boardEnd[1] - point.row * cellStep[1];
      canvas.drawCircle(draw[xAxis], draw[yAxis], radius, stonePaints[4]);
    }
  }

  /**
   * Draw square-marks according to coordinates from the input list.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   */
  public final void drawSquares(ArrayList<SgfDocument.Point> points, Canvas canvas)
  {
    if (points == null)
      return;
    // extent is rounded to an even number so that half is exact; the square spans about 1.28 stone
    // radii.
    int extent = Math.round(baseRadius * 0.64f) * 2;
    int half = extent / 2;
    int baseX = origin[0] - half;
    int baseY = boardEnd[1] - half;
    int draw[] = new int[] { 0, 0 };
    for (SgfDocument.Point point : points)
    {
      int px = point.col;
      int py = point.row;
      draw[0] = cellStep[0] * px + baseX;
      draw[1] = baseY - cellStep[1] * py;
      Paint pnt = dotPaints[game.colorAt(px, py) ^ 1];
      canvas.drawLine(draw[xAxis], draw[yAxis], draw[xAxis] + extent, draw[yAxis], pnt);
      canvas.drawLine(draw[xAxis], draw[yAxis], draw[xAxis], draw[yAxis] + extent, pnt);
      canvas.drawLine(draw[xAxis] + extent, draw[yAxis], draw[xAxis] + extent, draw[yAxis] + extent, pnt);
      canvas.drawLine(draw[xAxis], draw[yAxis] + extent, draw[xAxis] + extent, draw[yAxis] + extent, pnt);
    }
  }

  public ClickMode getViewMode()
  {
    return viewMode;
  }

  /**
   * Draw triangle-marks according to coordinates from the input list.
   *
   * @param points
   *          list of points to draw.
   * @param canvas
   *          canvas to draw onto.
   */
  public final void drawTriangles(ArrayList<SgfDocument.Point> points, Canvas canvas)
  {
    if (points == null)
      return;
    int size = Math.round(baseRadius * 0.85f);
    int center = size / 2;
    int draw[] = new int[] { 0, 0 };
    for (SgfDocument.Point point : points)
    {
      int px = point.col;
      int py = point.row;
      draw[0] = cellStep[0] * px + origin[0];
      draw[1] = boardEnd[1] - cellStep[1] * py;
      Paint pnt = dotPaints[game.colorAt(px, py) ^ 1];
      // The apex lies size above the point and the base half of size below it.
      canvas.drawLine(draw[xAxis], draw[yAxis] - size, draw[xAxis] + size,
        draw[yAxis] + center, pnt);
      canvas.drawLine(draw[xAxis], draw[yAxis] - size, draw[xAxis] - size,
        draw[yAxis] + center, pnt);
      canvas.drawLine(draw[xAxis] - size, draw[yAxis] + center,
        draw[xAxis] + size, draw[yAxis] + center, pnt);
    }
  }

  /**
   * Updates the stored view dimensions.
   */
  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // onDraw and touch handling read these; both stay -1 until the first call.
    viewWidth = w;
    viewHeight = h;
  }

  /**
   * Sets main activity.
   *
   * @param mainActivity
   *          main activity.
   */
  public void setMainActivity(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }

  public void setViewMode(ClickMode viewMode)
  {
    this.viewMode = viewMode;
    selectText = null;
  }
}
