/*
 * Draws the strip above the game's panels and lets the user switch between them. The top two
 * thirds show an options button, and for each of the two players a capture counter and a clock
 * read from game.current, colored by time left. While a clock runs, onDraw plays warning beeps and
 * schedules its own next redraw. The bottom third holds one label per BarItem; tapping a label, or
 * calling moveSelection or showView, puts that item's view into the shared ScrollView.
 * setMainActivity must be called before onDraw draws anything, and setContainer before any
 * selection change. Layout numbers are cached and recomputed only when the size changes or
 * lastWidth is reset to 0.
 */
package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ScrollView;

import app.board.Game;
import app.board.SoundPlayer;
import app.util.LogBuilder;

import java.util.ArrayList;
import java.util.Locale;

public class InfoBar extends View {
    /**
     * One tab, holding its label, the panel view put into the scroll container, and the direction
     * fullScroll receives when the tab is chosen.
     */
    public class BarItem {
        public BarItem(String text, View view, int direction) {
            this.text = text;
            this.view = view;
            this.direction = direction;
        }
        public final String text;
        public final int direction; // FOCUS_UP/FOCUS_DOWN
        public final View view;
    }

    /**
     * Tabs in display order. Column j of the bottom row belongs to items.get(j).
     */
    public ArrayList<BarItem> items;
    /**
     * Index of the highlighted tab. It is not bounds-checked everywhere, so getSelectedView checks
     * it before use.
     */
    public int selectedIndex;
    /**
     * Layout sizes derived in onDraw from the view size: barHeight is the top strip, labelHeight
     * the tab row below it, columnWidth one tab's width.
     */
    public int barHeight, labelAscent, labelHeight, columnWidth;
    /**
     * Size at the last layout. Setting lastWidth to 0 forces onDraw to recompute the layout.
     */
    public int lastWidth, lastHeight;
    public Paint linePaint, highlightPaint, labelPaint, timePaint, selectionPaint, gridPaint;
    public Paint[] digitPaints;
    public Game game;
    public SoundPlayer sound = null;
    public MainActivity mainActivity;
    public ScrollView scrollContainer;
    public int longestLabel;
    /**
     * timeoutFired as seen on the previous draw. It starts true, so a timeout already fired before
     * the first draw does not trigger a UI refresh.
     */
    public boolean wasRunning;
    public int backgroundColor = 0xffc0c0c0; // light gray
    /**
     * Largest finger travel, in raw pixels summed over x and y, that still counts as a tap.
     * setMainActivity replaces it with the activity's touchSlop.
     */
    public int tapSlop = 250;

    public InfoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public InfoBar(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Returns null when the index is past the end, for example while items is still empty.
     */
    public View getSelectedView() {
        if (this.selectedIndex < this.items.size()) {
            BarItem item = this.items.get(this.selectedIndex);
            return item.view;
        } else {
            return null;
        }
    }

    /**
     * Scales each fixed grey level by ambientIntensity/256. At 256 the background is 192, giving
     * 0xffc0c0c0 as the default; at 128 it drops to 96.
     */
    public void applyColorScheme(int ambientIntensity) {
        int activeFrame = ambientIntensity*240 >> 8;
        int inactiveFrame = ambientIntensity*16 >> 8;
        int numbers = ambientIntensity*64 >> 8;
        int inactiveSelector = ambientIntensity*96 >> 8;
        int inactiveBackground = ambientIntensity*192 >> 8;
        int activeNumbers = ambientIntensity*255 >> 8;

        highlightPaint.setARGB(255, activeFrame, activeFrame, activeFrame);
        linePaint.setARGB(255, inactiveFrame, inactiveFrame, inactiveFrame);
        selectionPaint.setARGB(255, inactiveSelector,inactiveSelector,inactiveSelector);
        gridPaint.setARGB(255, numbers,numbers,numbers);
        digitPaints[1].setARGB(255, activeNumbers, activeNumbers, activeNumbers);

        // The same grey level goes into the red, green and blue bytes under a fully opaque alpha.
        backgroundColor = 0xff000000 | inactiveBackground<<16 | inactiveBackground<<8 | inactiveBackground;
    }
    public int padding, markerOffset;
    public int sectionWidth, timeBaseline;
    /**
     * Left edge of each player's counter-and-clock block, set on relayout.
     */
    public final int columnOffsets[] = new int[] { 0, 0 };
    /**
     * X of the vertical line separating the options button from the first block.
     */
    public int cursorX;
    /**
     * Time at which the pending delayed redraw is due, used so onDraw does not queue more redraws
     * than it needs.
     */
    public long nextRedraw = 0;

    public String timeFormat, outOfTimeText;



    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setMainActivity has run and a current game exists.
        if (this.mainActivity == null) return;
        this.game = this.mainActivity.currentGame;
        if (this.game == null) return;

        final int numItems = this.items.size();
        int oldWidth = lastWidth, oldHeight = lastHeight;
        lastWidth = getWidth();
        lastHeight = getHeight();
        int halfWidth = lastWidth / 2;
        // Layout is recomputed only on a size change. Example: an 800x150 view gives barHeight
        // 100, labelHeight 50 and halfWidth 400.
        if (oldWidth != lastWidth || oldHeight != lastHeight) {
            barHeight = lastHeight*2/3;
            timePaint.setTextSize(0.75f*barHeight);
            float charWidth = timePaint.measureText("X", 0, 1);
            // Room is budgeted for 20 characters of clock text. If that is wider than half the
            // view minus the counter circle, the text size shrinks by the same ratio.
            float timeWidth = 20*charWidth;
            if (timeWidth > halfWidth - barHeight)
                timePaint.setTextSize(0.75f*barHeight*(halfWidth-barHeight)/timeWidth);
            int actualHeight = Math.abs((int)timePaint.ascent());
            // Padding is a quarter of the vertical space left around the clock text. Example:
            // barHeight 100 and ascent 70 give (30/2)/2 = 7, so markerOffset is 43.
            padding = Math.max(0, (barHeight-actualHeight)/2)/2;
            markerOffset = barHeight/2-padding;
            // Continuing the example: sectionWidth = 400-43-100-7 = 250. The left block starts at
            // 86+7 = 93 and the right one at 800-7-250-100 = 443.
            sectionWidth = (halfWidth - markerOffset - barHeight) - padding;
            columnOffsets[0] = markerOffset*2 + padding;
            columnOffsets[1] = lastWidth - padding - sectionWidth - barHeight;
            cursorX = markerOffset*2 + padding/2;
            labelHeight = lastHeight-barHeight;
            // Math.max keeps the division valid when there are no tabs.
            columnWidth = lastWidth/Math.max(1, numItems);
            labelPaint.setTextSize(0.75f*labelHeight);
            // The longest label plus one character is estimated with the clock's character width,
            // and the label text shrinks if that is wider than a column.
            timeWidth = (longestLabel+1)*charWidth;
            if (timeWidth > columnWidth)
                labelPaint.setTextSize(0.75f*labelHeight*columnWidth/timeWidth);
            labelAscent = Math.abs(Math.round(labelPaint.ascent()));
        }

        canvas.drawColor(backgroundColor);

        // Draw the three bars of the options button
        {
            int u = padding;
            int v = markerOffset*2;
            int gridWidth = (barHeight-u-u)/7;

            int x0 = 0 + gridWidth;
            int y0 = u + gridWidth;
            int x1 = v - gridWidth;
            for (int j = 0; j < 3; ++j) {
                int y1 = y0 + gridWidth;
                canvas.drawRect(x0, y0, x1, y1, gridPaint);
                y0 = y1+gridWidth;
            }
        }
        drawColumn(canvas, 0);
        drawColumn(canvas, 1);

        // The clocks are drawn only while bit 0x10 of the time-control flags is clear.
        boolean drawClock = (game.tc.flags & 0x10) == 0;
        if (drawClock) {

            // Draw both clocks
            this.timeFormat = (game.tc.flags & 4) != 0 ? " (%02d)" : " / %02d";
            this.timeBaseline = (int)Math.round(barHeight/2 + 0.45*Math.abs(timePaint.ascent()));
            // tick runs before reading timeLeft, so both clocks show times as of this frame.
            game.current.tick();
            // -1 means no running clock has asked for a redraw yet.
            float shortestTimeLeft = -1;
            {
                for (int j = 0; j <= 1; ++j) {
                    Game.GameNode node = game.current;
                    float timeLeft = node.timeLeft[j];
                    float secondsLeft = node.timeLeft(j);
                    // In overtime the stored value is negative, and its magnitude is what gets
                    // shown.
                    boolean inOvertime = timeLeft < 0 && Float.isInfinite(secondsLeft);
                    float timeLeftValue = (inOvertime) ? -timeLeft : timeLeft;
                    float unitScale = 1.0f;
                    int periods = node.periods[j];
                    // From one hour on, the value is divided by 60 so the mm:ss format shows hours
                    // and minutes. unitScale turns the fraction back into seconds for the redraw
                    // delay.
                    if (timeLeftValue >= 60*60) { // above one hour show hours:minutes
                        timeLeftValue = timeLeftValue / 60f;
                        unitScale = 60f;
                    }

                    // clock text color depends on the remaining time
                    int colorRgb;
                    // Subtracting 0x10000 from (x<<8), where x is at most 0xff, sets the top two
                    // bytes, so alpha and red are always 0xff. The first array ends up as green
                    // and the second as blue. Above ten minutes this gives 0xffffffff, opaque
                    // white.
                    int colorR[] = new int[] { 0x60, 0xd0, 0xff };
                    int colorG[] = new int[] { 0x40, 0x70, 0xff};
                    float splits[] = new float[] { 1*60, 5*60, 10*60 };
                    if (secondsLeft > splits[2]) {
                        colorRgb = (colorR[2]<<8)-0x10000 + colorG[2];
                    } else {
                        float mix;
                        int blend;
                        // Between five and ten minutes the colour blends linearly. Example: 450 s
                        // gives mix 0.5, green 0xd0+47*0.5 = 231 and blue 0x70+143*0.5 = 183, so
                        // 0xffffe7b7.
                        if (secondsLeft > splits[1]) {
                            mix = (secondsLeft-splits[1])/(splits[2]-splits[1]);
                            blend = (int)(colorR[1] + (colorR[2]-colorR[1])*mix);
                            colorRgb = (blend<<8)-0x10000;
                            blend = (int)(colorG[1] + (colorG[2]-colorG[1])*mix);
                            colorRgb += blend;
                        } else if (secondsLeft > splits[0]) {
                            mix = (secondsLeft-splits[0])/(splits[1]-splits[0]);
                            blend = (int)(colorR[0] + (colorR[1]-colorR[0])*mix);
                            colorRgb =(blend<<8)-0x10000;
                            blend = (int)(colorG[0] + (colorG[1]-colorG[0])*mix);
                            colorRgb += blend;
                        } else {
                            // At one minute or less the colour stays fixed at 0xffff6040.
                            colorRgb = (colorR[0]<<8)-0x10000 + colorG[0];
                        }
                    }
                    timePaint.setColor(colorRgb);

                    // The clock text is centred in its section, to the right of the counter
                    // circle.
                    int baseX = columnOffsets[j] + barHeight + sectionWidth/2;
                    // A negative value that is not overtime shows the out-of-time text instead of
                    // digits.
                    String strTime = outOfTimeText;
                    if (timeLeftValue >= 0) {
                        int mins = (int)(timeLeftValue/60f);
                        int secs = (int)(timeLeftValue - mins*60);
                        // Example: 125.7 s becomes "  2:05". Locale.US keeps the digits ASCII
                        // whatever the device language.
                        strTime = String.format(Locale.US, "%2d:%02d", mins, secs);
                        // A negative period count means none is shown.
                        if (periods >= 0) {
                            strTime = LogBuilder.start(strTime).append(String.format(this.timeFormat, periods)).toString();
                        }
                    }
                    canvas.drawText(strTime, baseX, timeBaseline, timePaint);

                    // Only the running clock of the side to play sets the redraw delay: the
                    // fraction of its value up to the next whole unit. Example: 125.7 waits 0.7 s,
                    // or 0.3 s when bit 8 is set.
                    if (node.toPlay == j && node.isTicking()) {
                        if (timeLeftValue < 0) timeLeftValue = -timeLeftValue;
                        timeLeftValue = timeLeftValue - (int)timeLeftValue;
                        if ((game.tc.flags & 8) != 0) timeLeftValue = 1 - timeLeftValue;
                        timeLeftValue *= unitScale;
                        if (shortestTimeLeft >= 0) {
                            timeLeftValue = Math.min(shortestTimeLeft, timeLeftValue);
                        }
                        if (sound != null) {
                            int rounded = Math.round(secondsLeft);
                            // Beeps sound at 60 and 30 seconds and at each of the last ten, but
                            // never for the clock of the computer player.
                            if (rounded == 60 || rounded == 30 || (rounded > 0 && rounded <= 10)) {
                                if (this.mainActivity.settings.computerPlayer != j) {
                                    // beep at most every half second
                                    SoundPlayer player = this.sound;
                                    if (player.enabled) {
                                        long now = SystemClock.elapsedRealtime();
                                        // The throttle time lives in the shared SoundPlayer, so
                                        // every beep through that player counts toward the
                                        // half-second gap.
                                        if (now >= player.lastTime + 500L) {
                                            SoundPool pool = player.soundPool;
                                            pool.play(player.beepSoundId, player.volume, player.volume, 0, 0, player.pitch);
                                            player.lastTime = now;
                                        }
                                    }
                                }
                            }
                        }
                        shortestTimeLeft = timeLeftValue;
                    }
                }
                // While no timeout has fired, a redraw is queued when the last one is overdue or
                // this one is sooner. Example: with one pending in 0.8 s, a new 0.3 s delay is
                // queued and a 0.9 s delay is not.
                if (!game.timeoutFired) {
                    if (shortestTimeLeft >= 0) {
                        long delay = (long) (1000 * shortestTimeLeft);
                        long now = SystemClock.elapsedRealtime();
                        long nextTime = now + delay;
                        if (nextRedraw < now) {
                            nextRedraw = nextTime;
                            postInvalidateDelayed(delay);
                        } else if (nextRedraw > nextTime) {
                            postInvalidateDelayed(delay);
                        }
                    }
                } else if (!wasRunning) {
                    this.mainActivity.shownNode = null;
                    this.mainActivity.refreshUi();
                }
                wasRunning = game.timeoutFired;
            }
        }

        // Draw highlight box and frame on current item
        if (numItems > 0) {
            int halfColumnWidth = columnWidth/2;
            int barBottom = lastHeight;
            // Label baselines sit so the text is vertically centred in the tab row.
            int textY = this.barHeight + (this.labelHeight + this.labelAscent)/2;
            int boxLeft = (int)((selectedIndex+0.00)*columnWidth);
            int boxRight = (int)((selectedIndex+1.00)*columnWidth);
            // The selected tab's cell is filled, and the bottom line is drawn only outside it, so
            // the chosen tab reads as open.
            canvas.drawRect(boxLeft, barHeight, boxRight, barBottom, highlightPaint);
            canvas.drawLine(0, 0, lastWidth-1, 0, highlightPaint);
            canvas.drawLine(0, barHeight-1, lastWidth-1, barHeight-1, linePaint);
            canvas.drawLine(0, barHeight, lastWidth-1, barHeight, highlightPaint);
            canvas.drawLine(0, barBottom-1, boxLeft, barBottom-1, linePaint);
            canvas.drawLine(boxRight, barBottom-1, lastWidth-1, barBottom-1, linePaint);

            // Draw columns
            int pos = halfColumnWidth;
            for (int j = 0; j < numItems; ++j) {
                if (j > 0) {
                    pos += halfColumnWidth;
                    canvas.drawLine(pos, barHeight+1, pos, lastHeight-1, linePaint);
                    pos += halfColumnWidth;
                }
                String text = this.items.get(j).text;
                canvas.drawText(text, pos, textY, labelPaint);
            }
            canvas.drawLine(cursorX, 1, cursorX, barHeight-1, linePaint);
        }
    }

    /**
     * Draws one player's capture count in a circle of radius 0.4*barHeight, followed by the clock
     * background box. The circle uses digitPaints[item] and the number uses the other paint, so
     * the two always contrast.
     */
    public final void drawColumn(Canvas canvas, int item) {
        int entryX = columnOffsets[item];
        float margin = 0.4f;
        int radius = Math.round(barHeight*margin);
        canvas.drawCircle(entryX + barHeight/2, barHeight/2, radius, digitPaints[item]);
        short num;
        if (game != null) {
            num = game.current.captured[item];
        } else {
            num = 0;
        }
        // Text shrinks from 0.4 to 0.35 to 0.3 of barHeight for counts above 9 and above 99, so
        // the number stays inside the circle.
        digitPaints[1-item].setTextSize(barHeight*((num > 9) ? ((num > 99) ? 0.3f : 0.35f) : 0.4f));
        canvas.drawText(String.valueOf(num),
                entryX + barHeight/2,
                barHeight/2 - digitPaints[1-item].ascent()/3,
                digitPaints[1-item]);
        canvas.drawRect(entryX+barHeight, padding, entryX+barHeight+sectionWidth,barHeight-padding,selectionPaint);
    }

    public void setContainer(ScrollView container) {
        this.scrollContainer = container;
    }

    public void removeItem(View view) {
        // The column width depends on how many tabs there are, so the layout is recomputed on the
        // next draw.
        lastWidth = 0;
        // The loop runs backwards so that removals do not skip entries. Removing the selected item
        // resets the selection to the first tab; removing one before it keeps the same tab selected.
        for (int j = items.size(); j-- > 0; ) {
            if (items.get(j).view == view) {
                if (j == selectedIndex) {
                    selectedIndex = 0;
                } else if (j < selectedIndex) {
                    selectedIndex--;
                }
                items.remove(j);
            }
        }
    }

    public void addItem(String text, View view, int direction) {
        // Removing the view first keeps each view in the bar at most once; adding it again moves
        // it to the end with the new label.
        lastWidth = 0;
        removeItem(view);
        items.add(new BarItem(text, view, direction));
        // longestLabel only grows, even after items are removed.
        if (text.length() > this.longestLabel)
            this.longestLabel = text.length();
    }

    public final void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(1.0f);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.MONOSPACE);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTypeface(Typeface.MONOSPACE);
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        digitPaints = new Paint[2];
        digitPaints[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaints[1] = new Paint(Paint.ANTI_ALIAS_FLAG);

        digitPaints[0].setTextAlign(Paint.Align.CENTER);
        digitPaints[1].setTextAlign(Paint.Align.CENTER);

        // Full intensity gives the default greys. digitPaints[0] is then set to black while
        // digitPaints[1] keeps the scheme's brightest level, so the two counters contrast.
        applyColorScheme(256);
        labelPaint.setColor(0xff000000);
        digitPaints[0].setColor(0xff000000);

        this.items = new ArrayList<>(2);
        this.selectedIndex = 0;
        this.scrollContainer = null;
        this.columnWidth = 0;
        this.longestLabel = 1;
        this.lastHeight = 0;
        this.lastWidth = 0;
        this.game = null;
        this.mainActivity = null;
        // Starting true means only a change of timeoutFired to true after drawing began leads to a
        // UI refresh.
        this.wasRunning = true;
        // Setting this just in the past makes the first running clock queue a redraw straight
        // away.
        this.nextRedraw = SystemClock.elapsedRealtime()-1;

        // The text is read through the static MainActivity instance, so that activity must exist
        // before this view is built.
        this.outOfTimeText = MainActivity.instance.getResources().getString(R.string.outOfTime);
    }

    /**
     * Moves by direction and wraps at both ends; a direction of 0 just shows the current tab
     * again. items must be non-empty, and the container and activity must be set.
     */
    public void moveSelection(int direction) {
        this.selectedIndex += direction;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.items.size() - 1;
        } else if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = 0;
        }
        BarItem item = this.items.get(this.selectedIndex);
        this.scrollContainer.removeAllViews();
        this.scrollContainer.addView(item.view);
        // fullScroll with the item's stored direction opens the panel at its top or bottom.
        this.scrollContainer.fullScroll(item.direction);
        this.mainActivity.onPanelSelected(item.view);
        postInvalidate();
    }

    /**
     * Selecting another listed view swaps the container's content without fullScroll or
     * onPanelSelected. A view not in the list changes nothing. In both the switch and the
     * already-selected cases, a collapsed scroll view is expanded.
     */
    public void showView(View view) {
        View current = getSelectedView();
        if (current != view) {
            for (int k = 0, N = this.items.size(); k < N; ++k) {
                BarItem item = this.items.get(k);
                if (item.view == view) {
                    selectedIndex = k;
                    this.scrollContainer.removeAllViews();
                    View selectedView = this.items.get(selectedIndex).view;
                    this.scrollContainer.addView(selectedView);
                    postInvalidate();
                    if (mainActivity.isScrollViewCollapsed()) {
                        mainActivity.adjustLayoutHeights();
                    }
                    return;
                }
            }
            return;
        } else if (!mainActivity.isScrollViewCollapsed()) {
            return;
        }
        mainActivity.adjustLayoutHeights();
    }

    public final float[] touchDownPos = { 0, 0 };
    public final float[] touchPos = { 0, 0 };


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches with more than one pointer are consumed and ignored.
        if (event.getPointerCount() != 1) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are kept, so the tap test is not thrown off if the view
                // moves under the finger.
                touchPos[0] = touchDownPos[0] = event.getRawX();
                touchPos[1] = touchDownPos[1] = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                touchPos[0] = event.getRawX();
                touchPos[1] = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Travel is the sum of the x and y distances. Example: moving 100 right and 200
                // down gives 300, which is not a tap under the default slop of 250.
                float dist = Math.abs(touchPos[0] - touchDownPos[0]) + Math.abs(touchPos[1] - touchDownPos[1]);
                if (dist < tapSlop) {
                    float x = event.getX(0);
                    // The left square of barHeight is treated as the options button.
                    if (x < this.barHeight) {
                        String msg = LogBuilder.start("ACTION_UP(")
                                .append(touchPos[0]).append(",").append(touchPos[1])
                                .append(") (").append(event.getX(0)).append(",").append(event.getY(0)).append(")")
                                .toString();
                        this.mainActivity.optionsButtonPressed(this);
                    } else {
                        // The tap's local x picks the tab column, and moveSelection(0) then shows
                        // that tab.
                        int colIndex = (int) (x / columnWidth);
                        selectedIndex = colIndex;
                        moveSelection(0);
                    }
                    playSoundEffect(SoundEffectConstants.CLICK);
                }
                break;
        }
        return true;
    }

    /**
     * Links the bar to the activity. It takes the touch slop, the game, which may be null, and the
     * board's sound player used for clock beeps.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.tapSlop = mainActivity.touchSlop;
        this.game = mainActivity.currentGame; // nullable
        this.sound = this.mainActivity.boardView.soundPlayer;
    }
}
