/*
 * Moves a pointer over a document view using direction keys and, when the pointer cannot move
 * further, scrolls the view instead. handleKey first tries a plain step (tryMove, or moveCursor
 * when autoMove is set). If that returns false, startMoveTimer starts a 100 ms timer whose ticks
 * call tickMove, which calls slide, until finishMove cancels the timer and repaints the newly
 * exposed strip. Three timers report back through timerCallback by id: 0 drives the slide, 102
 * blinks the caret of the control set by setHover, and 103 runs a delayed refreshSelection while a
 * mode-2 selection is being dragged. When input is scaled, cursorBounds is a zoom box that
 * resizeSelection moves inside the viewport before slide scrolls. The view field must be set
 * before keys do anything.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;

/**
 * Direction codes used throughout are 0 up, 1 down, 2 left and 3 right; any other value matches no
 * case and moves nothing.
 */
public final class CursorController implements TimerCallback {
    /**
     * Base step in document pixels for moveCursor; setMode sets it back to 5, or in mode 2 to two
     * thirds of the font height.
     */
    public byte moveStep = 5;
    /**
     * Extra per-tick cursor offset computed by setDirectionSpeed; advanceCursor adds it to each
     * scroll amount and finishMove zeroes it.
     */
    private short pendingDelta = (short)0;
    /**
     * Set by startMoveTimer and cleared by finishMove; handleKey treats a non-null value as a
     * slide in progress.
     */
    public Timer moveTimer;
    private Timer hoverTimer;
    public short cursorX;
    public short cursorY;
    /**
     * Set by the release key code -101 and cleared by every direction key; finishMove only tidies
     * the cursor position when it is set.
     */
    private boolean pressed;
    /**
     * Last direction code; clampCursor, computeSnapPoints, setDirectionSpeed and advanceCursor
     * read it instead of taking a parameter.
     */
    private byte direction;
    public boolean hidden = false;
    private boolean blinkOn = false;
    /**
     * Direction keys since the last release; at 4 or more a held key gives a fixed long slide, and
     * tickMove neither decays it nor snaps.
     */
    public byte pressCount;
    /**
     * Scroll distance per tick in logical pixels, decayed by tickMove and raised by repeated keys
     * in handleKey.
     */
    private short slideDistance = (short)0;
    /**
     * Guards finishMove's repaint block against running twice at once.
     */
    private boolean moving = false;
    public Caret view = null;
    /**
     * Control whose caret blinks; it is used both as a Rect and as a Document.InputCallback.
     */
    private Rect tooltip;
    /**
     * Scroll position when the current slide began; finishMove compares it with the final position
     * to find what to repaint.
     */
    public short pressX = (short)0;
    public short pressY = (short)0;
    /**
     * Horizontal scroll targets for the current slide, ended by -1, or null when there are none.
     */
    private short[] snapPoints = null;
    /**
     * In scaled input, the zoom box in document coordinates; its x and y also follow the cursor.
     */
    public Rect2 cursorBounds;
    private Image arrowImage;
    private Image waitImage;
    private Image handImage;
    private Image zoomImage;
    /**
     * Values below 2 move a plain pointer, with 1 also focusing controls under it; 2 drags a
     * selection rectangle.
     */
    public byte mode = 1;
    /**
     * Selection anchor taken from setMode; -1 until setMode runs.
     */
    private short startX = (short)-1;
    private short startY = (short)-1;
    public Rect2 selection = null;
    /**
     * Chooses moveCursor over tryMove in handleKey and an opening slide of 5 rather than 24.
     */
    public boolean autoMove = false;
    /**
     * Current step; each accepted direction key adds 2 and a release resets it to moveStep, so
     * repeated presses accelerate, e.g. 5, 7, 9.
     */
    public byte step;
    /**
     * Words currently highlighted by refreshSelection.
     */
    public Vector selectedItems;
    /**
     * Control found under the cursor by the last mode-2 move; vertical moves measure from it.
     */
    public Rect hoverTarget;
    /**
     * Fires once, 500 ms after the last mode-2 move, so the highlighted words are recomputed only
     * when dragging pauses.
     */
    private Timer repeatTimer;
    /**
     * Document region that finishMove repaints after a slide.
     */
    public Rect2 dragRect = null;

    /**
     * An image that fails to load is left null, because the exception is ignored.
     */
    public CursorController() {
        this.step = this.moveStep;
        this.selectedItems = null;
        this.hoverTarget = null;
        this.cursorBounds = new Rect2();
        this.dragRect = new Rect2();
        try {
            this.arrowImage = Image.createImage("/evdenix/res/cursor_arrow.png");
            this.waitImage = Image.createImage("/evdenix/res/cursor_wait.png");
            this.handImage = Image.createImage("/evdenix/res/cursor_hand.png");
            this.zoomImage = Image.createImage("/evdenix/res/cursor_zoom.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps the cursor and the zoom box's top-left corner on the same point.
     */
    public final void setCursor(short x, short y) {
        this.cursorX = x;
        this.cursorY = y;
        this.cursorBounds.x = this.cursorX;
        this.cursorBounds.y = this.cursorY;
    }

    /**
     * Stores x and y as the zoom box's width and height. With a view attached, it then clamps the
     * cursor inside the cursor rectangle along the current direction's axis, and calls tryMove
     * with code 4, which matches no direction.
     */
    public final void moveTo(short x, short y) {
        this.cursorBounds.width = x;
        this.cursorBounds.height = y;
        if (this.view != null) {
            this.clampCursor(false, (short)5);
            tryMove((byte)4);
        }
    }

    /**
     * Centres the cursor in the view; nothing happens before a view is attached.
     */
    public final void syncToView() {
        if (this.view != null) {
            this.setCursor(this.view.getCenterX(), this.view.getCenterY());
        }
    }

    /**
     * Returns true when the key was used. A release stops long slides. A direction key either
     * steps the pointer, starting a slide if the step is blocked, or adjusts the slide already
     * running.
     */
    public final boolean handleKey(int key) {
        if (this.view == null || this.view.document == null)
            return false;
        byte prevDir = this.direction;
        // Zeroing slideDistance after a long hold ends the slide: with pressCount now 0 the next
        // tick decays 0 to -3, and slide rejects that, so finishMove runs.
        if (key == -101) {
            if (this.pressCount >= 4) {
                this.slideDistance = (short)0;
            }
            this.pressCount = 0;
            this.pressed = true;
            this.step = this.moveStep;
            return true;
        }
        // Any key other than the four directions is left to other handlers.
        if (key == AppContext.KEY_UP) {
            this.direction = 0;
        } else if (key == AppContext.KEY_DOWN) {
            this.direction = 1;
        } else if (key == AppContext.KEY_LEFT) {
            this.direction = 2;
        } else if (key == AppContext.KEY_RIGHT) {
            this.direction = 3;
        } else {
            return false;
        }
        this.pressCount++;
        this.pressed = false;
        // A step returns false when the pointer reaches an edge, and only then does scrolling
        // begin.
        if (this.moveTimer == null) {
            boolean blocked;
            if (this.autoMove) {
                blocked = !this.moveCursor(this.direction);
            } else {
                blocked = !this.tryMove(this.direction);
            }
            if (blocked) {
                this.startMoveTimer();
            }
        } else {
            // Reversing along the same axis stops the slide at once, whereas turning onto the
            // other axis only changes direction.
            boolean axisChange = false;
            if ((prevDir == 1 && this.direction == 0)
                || (prevDir == 0 && this.direction == 1)) {
                axisChange = true;
            } else if ((prevDir == 2 && this.direction == 3)
                       || (prevDir == 3 && this.direction == 2)) {
                axisChange = true;
            }
            if (axisChange) {
                this.finishMove();
            } else {
                int zoom = AppContext.getInstance().input.zoomLevel;
                // A held key gives a fixed slide of 60, or 120 when zoomed.
                if (this.pressCount >= 4 && !this.autoMove) {
                    this.slideDistance = zoom > 1 ? (short)120 : (short)60;
                } else {
                    // Repeating the same direction adds 10 (20 when zoomed) each time, capped at
                    // 40 (60), so 24 becomes 34 and then stays at 40.
                    if (prevDir == this.direction) {
                        short increment = zoom > 1 ? (short)20 : (short)10;
                        short maxDistance = zoom > 1 ? (short)60 : (short)40;
                        this.slideDistance = (short)Math.min(this.slideDistance + increment, maxDistance);
                    }
                    // The snap search reaches zoom times the box width when zoomed, else 336; the
                    // list is rebuilt because direction or position may have changed.
                    short moveRange = zoom > 1 ? (short)(zoom * this.cursorBounds.width) : (short)336;
                    this.computeSnapPoints(moveRange);
                }
            }
        }
        this.step += 2;
        return true;
    }

    /**
     * Dispatches the three timers' ids; each timer's task passes its own id to this method.
     */
    public final void timerCallback(int id) {
        if (id == 102) {
            this.blinkOn = !this.blinkOn;
            if (this.tooltip != null) {
                Rect hover = this.tooltip;
                // Repaints a 50 by 50 square around the caret position only, which is the
                // preferred-width offset from the control's left edge.
                int labelCx = (hover.getX() + ((Document.InputCallback)hover).getPreferredWidth()) - 25;
                int labelCy = hover.getY() - 25;
                this.view.repaintArea(labelCx, labelCy, 50, 50);
                return;
            }
            Util.repaint();
            return;
        }
        if (id == 103) {
            this.refreshSelection();
            return;
        }
        // Any other id, in practice 0 from startMoveTimer's task, runs one slide tick.
        this.tickMove();
    }

    /**
     * Unless force is set, clamps the target so the viewport stays inside the document. For
     * example, a width of 500 with a 240-wide logical viewport allows 0 to 260, and a document
     * narrower than the viewport pins it to 0.
     */
    public final void scrollTo(short sx, short sy, boolean force) {
        if (!force) {
            sx = (short)Math.max(0, Math.min(sx, this.view.document.width - this.view.toLogical(this.view.getWidthPx())));
            sy = (short)Math.max(0, Math.min(sy, this.view.document.height - this.view.toLogical(this.view.getHeightPx())));
        }
        try {
            if (this.view.scrollX != sx || this.view.scrollY != sy) {
                this.view.setScroll(sx, sy);
                // The drawing context is offset by the negative scroll, so document coordinates
                // land on screen.
                this.view.getScaled().setPosition(-sx, -sy);
                this.view.repaint();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * One timer tick of a slide: it decays the distance, shortens the step to land on a snap point
     * if one is in reach, then scrolls. From 24, a slide without snapping moves 21, 18, 15, 12, 9,
     * 6 and 3, that is 84 before scale rounding, then stops at 0.
     */
    private void tickMove() {
        int zoom = AppContext.getInstance().input.zoomLevel;
        try {
            int clampedDist = -1;
            // Only short presses decay; a held key keeps its distance until release.
            if (this.pressCount < 4) {
                this.slideDistance -= 3;
                if (this.slideDistance > 0 && this.snapPoints != null && !this.autoMove) {
                    // Zoomed, the snap search starts at the zoom box; otherwise it starts one
                    // pixel past the scroll position, so a point equal to it is not found again.
                    short startX = zoom > 1 ? this.cursorBounds.x : (short)(this.view.scrollX + 1);
                    if (this.direction == 3) {
                        // With scrollX 100 (start 101) and distance 21, the limit is 122. A snap
                        // point at 115 gives clampedDist 14, so this tick scrolls exactly to 115.
                        int limit = (startX + this.slideDistance) + (zoom > 1 ? this.cursorBounds.width / 2 : 0);
                        int i = 0;
                        while (this.snapPoints[i] != -1) {
                            short px = this.snapPoints[i++];
                            if (px > startX && px <= limit) {
                                clampedDist = px - startX;
                                break;
                            }
                        }
                    } else if (this.direction == 2) {
                        int limit = (startX - this.slideDistance) - (zoom > 1 ? this.cursorBounds.width / 2 : 0);
                        int i = 0;
                        while (this.snapPoints[i] != -1) {
                            short px = this.snapPoints[i++];
                            if (px < startX && px >= limit) {
                                clampedDist = startX - px;
                                break;
                            }
                        }
                    }
                    if (clampedDist > -1) {
                        this.slideDistance = (short)clampedDist;
                    }
                }
            }
            boolean stopped = !this.slide(this.direction, (int)this.slideDistance);
            // Reaching a snap point ends the slide as well as a blocked scroll; without smooth
            // scrolling one step is all.
            if (stopped || clampedDist > -1 || !Util.smoothScrolling) {
                this.finishMove();
            }
        } catch (Exception ex) {
            this.finishMove();
            Util.repaint();
            ex.printStackTrace();
        }
    }

    /**
     * Jumps one horizontal step. If the nearest snap point in the list is within the viewport
     * width (or the zoom box width when scaled), it scrolls there; otherwise it scrolls by 84
     * pixels, right for code 3 and left for every other code.
     */
    public final void moveInDirection(byte dir) {
        this.direction = dir;
        this.computeSnapPoints((short)10000);
        boolean scaled = AppContext.getInstance().input.isScaled();
        // 10000 makes the snap search cover the whole row ahead.
        short slideLimit = scaled ? this.cursorBounds.width : (short)336;
        short compareVal = scaled ? this.cursorBounds.x : this.view.scrollX;
        if (this.snapPoints != null && this.snapPoints.length != 0
            && Math.abs(this.snapPoints[0] - compareVal) <= slideLimit) {
            this.scrollTo(this.snapPoints[0], this.view.scrollY, false);
            return;
        }
        short offset = (short)((dir == 3) ? 84 : -84);
        this.scrollTo((short)(compareVal + offset), this.view.scrollY, false);
    }

    /**
     * Builds the snap list from the document's controls lying in a horizontal band ahead of the
     * view or zoom box, out to range pixels.
     */
    private void computeSnapPoints(short range) {
        this.snapPoints = null;
        // Only horizontal moves snap, and only with snapToLinks on; otherwise
        // snapPoints stays null.
        if (!Util.snapToLinks || this.direction != 3 && this.direction != 2)
            return;
        boolean scaled = AppContext.getInstance().input.isScaled();
        Vector objects = this.view.document.controls;
        if (objects != null) {
            // One slot more than the controls, so the -1 terminator always fits.
            this.snapPoints = new short[objects.size() + 1];
            int count = 0;
            short scanX = this.view.scrollX;
            // Unscaled, the band spans the viewport height minus 30 device pixels at the top and
            // at the bottom.
            int scanY = this.view.scrollY + this.view.toLogical(30);
            int scanBottom = (this.view.scrollY + this.view.toLogical(this.view.getHeightPx())) - this.view.toLogical(30);
            // Scaled, the band is the zoom box's rows; moving right starts 4 pixels inside the
            // box.
            if (scaled) {
                scanX = (short)(this.cursorBounds.x + (this.direction == 3 ? 4 : 0));
                scanY = this.cursorBounds.y;
                scanBottom = this.cursorBounds.getBottom();
            }
            // Rightward scans run first to last and leftward scans last to first; tickMove takes
            // the first entry in reach, so list order decides which point wins.
            if (this.direction == 3) {
                int scanRight = scanX + range;
                for (int i = 0; i < objects.size(); i++) {
                    Rect obj = (Rect) objects.elementAt(i);
                    if (obj.intersects(scanX, scanY, scanRight, scanBottom)) {
                        // Each target sits 3 pixels left of the control and must lie strictly
                        // ahead of the scan start.
                        short target = (short)(obj.getX() - 3);
                        if (target > scanX) {
                            this.snapPoints[count++] = target;
                        }
                    }
                }
            } else if (this.direction == 2) {
                int scanLeft = scanX - range;
                for (int i = objects.size() - 1; i >= 0; i--) {
                    Rect obj = (Rect) objects.elementAt(i);
                    if (obj.intersects(scanLeft, scanY, scanX, scanBottom)) {
                        short target = (short)(obj.getX() - 3);
                        if (target < scanX) {
                            this.snapPoints[count++] = target;
                        }
                    }
                }
            }
            if (count == 0) {
                this.snapPoints = null;
            } else {
                // the snap list is terminated by -1
                this.snapPoints[count] = -1;
            }
        }
    }

    /**
     * Scrolls the view by up to dist logical pixels in dir, copying the still-valid pixels and
     * repainting only the exposed strip. It returns false when nothing can scroll that way, which
     * tickMove treats as the end of the slide.
     */
    public final boolean slide(byte dir, int dist) {
        short savedX = this.view.scrollX;
        short savedY = this.view.scrollY;
        ScaledGraphics drawContext = this.view.getScaled();
        // A decayed distance of zero or less ends the slide.
        if (dist <= 0) {
            return false;
        }
        // Scaled, the zoom box moves first; the view scrolls only if the box hit the viewport
        // edge.
        if (drawContext.isScaled() && this.resizeSelection((short)dist)) {
            return true;
        }
        boolean stopped = false;
        if (dir == 0 || dir == 1) {
            // A document no taller than the viewport is pinned to the top and reports no movement.
            int maxScrollY = this.view.document.height - this.view.toLogical(this.view.getHeightPx());
            if (maxScrollY <= 0) {
                this.view.setScroll(savedX, (short)0);
                return false;
            }
            short workY = savedY;
            int scrollPos;
            int revealBase;
            if (dir == 0) {
                if (savedY == 0) {
                    return false;
                }
                int viewportH = this.view.getHeightPx();
                // The shift is limited so the scroll position cannot go below 0.
                int shift = dist > savedY ? savedY : dist;
                // round the shift down to a multiple of the scale, in 1/16 units
                scrollPos = ((shift << 4) - (shift << 4) % drawContext.scale) >> 4;
                // The exposed strip starts at the new top. For example, with scale 24 and shift
                // 10, 160 - 160 % 24 = 144, and shifting right by 4 gives a scroll of 9.
                revealBase = savedY - scrollPos;
                // Pixels still valid after the shift are copied down by toDevice(scrollPos); only
                // the exposed strip is redrawn by paintClipped below.
                int refreshH = viewportH - this.view.toDevice(scrollPos);
                if (refreshH > 0) {
                    Util.copyArea(0, 0, this.view.getWidthPx(), refreshH, 0, this.view.toDevice(scrollPos), drawContext.isScaled());
                }
                
                workY = (short)(savedY - scrollPos);
                // The zoom box moves with the content so that it stays still on screen.
                this.cursorBounds.y = (short)(this.cursorBounds.y - scrollPos);
            } else {
                if (savedY == maxScrollY) {
                    return false;
                }
                
                // The shift stops at maxScrollY, e.g. savedY 250, dist 40 and max 260 give 10.
                int shift = dist + savedY <= maxScrollY ? dist : maxScrollY - savedY;
                scrollPos = ((shift << 4) - (shift << 4) % drawContext.scale) >> 4;
                // Moving down exposes the strip just below the old bottom edge.
                revealBase = savedY + this.view.toLogical(this.view.getHeightPx());
                int refreshH = this.view.getHeightPx() - this.view.toDevice(scrollPos);
                if (refreshH > 0) {
                    Util.copyArea(0, this.view.toDevice(scrollPos), this.view.getWidthPx(), refreshH, 0, 0, drawContext.isScaled());
                }
                
                this.cursorBounds.y = (short)(this.cursorBounds.y + scrollPos);
                workY = (short)(savedY + scrollPos);
            }
            // The cursor moves before the scroll is committed; advanceCursor reads the cursor
            // rectangle and focused control for the current view.
            this.advanceCursor((byte)scrollPos);
            // The drawing offset and the scroll position must change before paintClipped, so the
            // strip is drawn at its new place.
            this.view.getScaled().setPosition(-savedX, -workY);
            this.view.setScroll(savedX, workY);
            this.view.paintClipped(savedX, revealBase, this.view.toLogical(this.view.getWidthPx()), scrollPos);
            Util.repaint();
            return true;
        } else {
            // The horizontal branch mirrors the vertical one, using widths and scrollX.
            int maxScrollX = this.view.document.width - this.view.toLogical(this.view.getWidthPx());
            if (maxScrollX <= 0) {
                this.view.setScroll((short)0, savedY);
                return false;
            }
            short workX = savedX;
            int scrollPos;
            int revealBase;
            if (dir == 2) {
                if (savedX == 0) {
                    return false;
                }
                int viewportW = this.view.getWidthPx();
                int shift = dist > savedX ? savedX : dist;
                scrollPos = ((shift << 4) - (shift << 4) % drawContext.scale) >> 4;
                revealBase = savedX - scrollPos;
                int refreshW = viewportW - this.view.toDevice(scrollPos);
                if (refreshW > 0) {
                    Util.copyArea(0, 0, refreshW, this.view.getHeightPx(), this.view.toDevice(scrollPos), 0, drawContext.isScaled());
                }
                
                workX = (short)(savedX - scrollPos);
                this.cursorBounds.x = (short)(this.cursorBounds.x - scrollPos);
            } else {
                if (savedX == maxScrollX) {
                    return false;
                }
                
                int shift = dist + savedX <= maxScrollX ? dist : maxScrollX - savedX;
                scrollPos = ((shift << 4) - (shift << 4) % drawContext.scale) >> 4;
                revealBase = savedX + this.view.toLogical(this.view.getWidthPx());
                int refreshW = this.view.getWidthPx() - this.view.toDevice(scrollPos);
                if (refreshW > 0) {
                    Util.copyArea(this.view.toDevice(scrollPos), 0, refreshW, this.view.getHeightPx(), 0, 0, drawContext.isScaled());
                }
                
                this.cursorBounds.x = (short)(this.cursorBounds.x + scrollPos);
                workX = (short)(savedX + scrollPos);
            }
            this.advanceCursor((byte)scrollPos);
            this.view.getScaled().setPosition(-workX, -savedY);
            this.view.setScroll(workX, savedY);
            this.view.paintClipped(revealBase, savedY, scrollPos, this.view.toLogical(this.view.getHeightPx()));
            Util.repaint();
            return true;
        }
    }

    /**
     * Starts a slide in the current direction, unless the view or zoom box is already at that
     * edge.
     */
    private void startMoveTimer() {
        if (!this.canMove(this.direction))
            return;
        ScaledGraphics input = AppContext.getInstance().input;
        this.slideDistance = (short)(this.autoMove ? 5 : 24);
        this.pressX = this.view.scrollX;
        this.pressY = this.view.scrollY;
        // Hides the scaled input while sliding; finishMove shows it again.
        input.visible = false;
        // The first snap search reaches one box width when scaled, else 84.
        short baseRange = input.isScaled() ? (short)input.toLogical(this.cursorBounds.width) : (short)84;
        short maxSnapRange = baseRange;
        this.computeSnapPoints(maxSnapRange);
        this.moveTimer = new Timer();
        // The task calls timerCallback(0) at once and then every 100 ms.
        this.moveTimer.schedule(new TimerCallbackTask(this, 0), 0, 100);
    }

    /**
     * Stops the slide, repaints what the copied-pixel scrolling left out, and, once the key is
     * released, puts the cursor back inside the view and onto a nearby control.
     */
    private synchronized void finishMove() {
        AppContext ctx = AppContext.getInstance();
        // A slide that the key and the timer both end is finished once.
        if (this.moveTimer == null)
            return;
        this.moveTimer.cancel();
        this.moveTimer = null;
        try {
            // Re-entry is skipped, though the finally block still runs.
            if (!this.moving) {
                this.moving = true;
                short scrollX = this.view.scrollX;
                short scrollY = this.view.scrollY;
                ScaledGraphics input = this.view.getScaled();
                short stepX = (short)this.view.toLogical(this.view.getWidthPx());
                short stepY = (short)this.view.toLogical(this.view.getHeightPx());
                int moveDX = Math.abs(this.pressX - scrollX);
                int moveDY = Math.abs(this.pressY - scrollY);
                this.dragRect.setBounds(0, 0, 0, 0);
                // A move of a full viewport or more on either axis, or a move on both axes,
                // repaints the whole viewport.
                if (moveDX >= stepX || moveDY >= stepY || this.pressX != scrollX && this.pressY != scrollY) {
                    this.dragRect.setBounds(scrollX, scrollY, stepX, stepY);
                } else {
                    // Otherwise only the exposed strip is repainted. For example, pressX 0,
                    // scrollX 50 and a 176-wide view give the strip x 176 to 226, the right edge
                    // of the new view.
                    if (this.pressX < scrollX) {
                        this.dragRect.setBounds(this.pressX + stepX, this.pressY, moveDX, stepY);
                    } else if (this.pressX > scrollX) {
                        this.dragRect.setBounds(scrollX, this.pressY, moveDX, stepY);
                    }
                    if (this.pressY < scrollY) {
                        this.dragRect.setBounds(this.pressX, this.pressY + stepY, stepX, moveDY);
                    } else if (this.pressY > scrollY) {
                        this.dragRect.setBounds(this.pressX, scrollY, stepX, moveDY);
                    }
                }
                input.visible = true;
                if (!this.dragRect.isEmpty()) {
                    this.view.document.paintVisible(input, this.dragRect.x, this.dragRect.y, this.dragRect.width, this.dragRect.height, false);
                    Util.repaint();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // This runs even after an exception, so the guard and the pending offset are always
            // reset.
            short prevCursorX = this.cursorX;
            short prevCursorY = this.cursorY;
            this.moving = false;
            this.pendingDelta = (short)0;
            if (this.hidden || ctx.input.isScaled()) {
                return;
            }
            // Only after a release does the cursor get pulled back into view and snapped to a
            // control.
            if (this.pressed) {
                Rect2 cursorRect = this.view.getCursorRect();
                if (!cursorRect.contains(this.cursorX, this.cursorY)) {
                    this.clampCursor(false, (short)5);
                    this.view.repaintArea(this.cursorX - 25, this.cursorY - 25, 50, 50);
                }
                if (this.view.document.focusedControl == null && this.snapToTarget()) {
                    this.view.repaintArea(this.cursorX - 25, this.cursorY - 25, 50, 50);
                }
            }
            // The old 50 by 50 cursor square is cleared only if the cursor actually moved.
            if (prevCursorX != this.cursorX || prevCursorY != this.cursorY) {
                this.view.repaintArea(prevCursorX - 25, prevCursorY - 25, 50, 50);
            }
        }
    }

    /**
     * Switches pointer mode and resets the selection. Mode 1 drops the rectangle and its timer;
     * other modes place the selection at x, y, w and h, with x and y kept as the drag anchor.
     */
    public final void setMode(int newMode, int x, int y, int w, int h) {
        this.moveStep = 5;
        this.view.document.focusHistory.clear();
        this.mode = (byte)newMode;
        this.startX = (short)x;
        this.startY = (short)y;
        if (this.selectedItems != null) {
            // 0xFF for both ends removes each word's highlight before the list is emptied.
            for (int i = 0; i < this.selectedItems.size(); i++) {
                ((Word)this.selectedItems.elementAt(i)).setSelection((byte)0xFF, (byte)0xFF, true);
            }
            this.selectedItems.removeAllElements();
        }
        // Mode 1 returns before step is reset, so step keeps its value until the next release.
        if (this.mode == 1) {
            if (this.repeatTimer != null) {
                this.repeatTimer.cancel();
            }
            this.repeatTimer = null;
            this.selection = null;
            return;
        }
        if (this.selection == null) {
            this.selection = new Rect2(x, y, w, h);
        } else {
            this.selection.setBounds(x, y, w, h);
        }
        if (this.mode == 2) {
            // For example, a 16-pixel font gives 16 / 3 * 2 = 10.
            this.moveStep = (byte)(AppContext.getInstance().getFont(0).getHeight() / 3 * 2);
        }
        this.step = this.moveStep;
        Util.repaint();
    }

    /**
     * Steps the cursor by step pixels. It returns false when the cursor comes within 20 pixels
     * (plus margins) of the view edge it is heading for, which makes handleKey start a slide; in
     * mode 2 it scrolls there itself and returns true.
     */
    public final boolean moveCursor(byte dir) {
        if (AppContext.getInstance().input.isScaled()) {
            return false;
        }
        short oldX = this.cursorX;
        short oldY = this.cursorY;
        int margin = 0;
        int vertMargin = 0;
        // Modes 0 and 1 move freely inside the document; mode 1 also focuses a control under a 2
        // by 2 probe, or clears the focus once the cursor leaves the old control.
        if (this.mode < 2) {
            this.cursorX = (short)(this.cursorX + (dir == 3 ? this.step : (dir == 2 ? -this.step : 0)));
            this.cursorY = (short)(this.cursorY + (dir == 1 ? this.step : (dir == 0 ? -this.step : 0)));
            this.clampCursor(true, (short)0);
            if (this.mode == 1) {
                Rect selected = (Rect)this.view.document.focusedControl;
                if (!this.view.document.handlePointer(this.cursorX, this.cursorY, this.cursorX, this.cursorY, 2, 2, true, this.direction)
                    && selected != null
                    && !Util.hitTest(selected.getX(), selected.getY(), selected.getWidth(), selected.getHeight(), this.cursorX, this.cursorY)) {
                    this.view.document.clear();
                }
            }
        } else if (this.mode == 2) {
            // In mode 2, moving up restarts from one step above the hovered control's top, so the
            // cursor leaves that control.
            if (dir == 0 || dir == 1) {
                if (this.hoverTarget != null) {
                    if (dir == 0) {
                        this.cursorY = (short)(this.hoverTarget.getY() - this.step);
                    } else {
                        this.cursorY = (short)(this.cursorY + this.step);
                    }
                } else {
                    
                    this.cursorY = (short)(this.cursorY + (dir == 1 ? this.step : (dir == 0 ? -this.step : 0)));
                }
            } else {
                this.cursorX = (short)(this.cursorX + (dir == 3 ? this.step : (dir == 2 ? -this.step : 0)));
            }
            this.clampCursor(true, (short)0);
            Document document = this.view.document;
            Rect2 prevSelection = new Rect2(this.selection.x, this.selection.y, this.selection.width, this.selection.height);
            this.hoverTarget = (Rect)document.findControlAt(this.cursorX, this.cursorY, 1, (short)16);
            if (this.hoverTarget != null) {
                // The cursor drops to the bottom of the control under it, so the selection takes
                // in whole rows.
                this.cursorY = (short)(this.hoverTarget.getY() + this.hoverTarget.getHeight());
            }
            // The selection spans from the anchor to the cursor in either direction; focusHistory
            // holds the outline that paint draws.
            this.selection.setFromCorners(this.startX, this.startY, this.cursorX, this.cursorY);
            document.focusHistory.clear();
            document.focusHistory.addRect(this.selection.x, this.selection.y, this.selection.width, this.selection.height);
            if (this.repeatTimer != null) {
                this.repeatTimer.cancel();
            }
            this.repeatTimer = null;
            int holdTime = 50000;
            this.repeatTimer = new Timer();
            // Each move restarts the 500 ms delay; refreshSelection cancels the timer, so the long
            // period never repeats.
            this.repeatTimer.schedule(new TimerCallbackTask(this, 103), 500, holdTime);
            Rect2 dirtyRect = prevSelection;
            // The larger of the old and new rectangles, grown by 6 on each side, covers both the
            // outline being removed and the one being drawn.
            if (prevSelection.width > this.selection.width || prevSelection.height > this.selection.height) {
                dirtyRect = prevSelection;
            } else {
                dirtyRect = this.selection;
            }
            this.view.repaintArea(dirtyRect.x - 6 - 1, dirtyRect.y - 6 - 1, dirtyRect.width + 12, dirtyRect.height + 12);
            margin = 10;
            // Mode 2 keeps away from the menu bar and a text line, so the selection scrolls
            // earlier at the bottom and top.
            vertMargin = MenuBar.getBarHeight() + EditorScreen.getLineHeight() + 3;
        }
        this.view.repaintArea(oldX - 25, oldY - 25, 50, 50);
        this.view.repaintArea(this.cursorX - 25, this.cursorY - 25, 50, 50);
        // For example, with scrollX 0, a width of 240 and margin 0, moving right with cursorX 225
        // is past 220, so it counts as at the edge.
        boolean atEdge = (dir == 2 && this.cursorX < this.view.scrollX + 20 + margin)
            || (dir == 3 && this.cursorX > (this.view.scrollX + this.view.getWidthPx()) - 20 - margin)
            || (dir == 0 && this.cursorY < this.view.scrollY + 20 + vertMargin)
            || (dir == 1 && this.cursorY > (this.view.scrollY + this.view.getHeightPx()) - 20 - vertMargin);
        // slide would shift the cursor with the content, so the position is restored afterwards to
        // keep the selection corner under the user's control.
        if (atEdge && this.mode == 2) {
            short savedY = this.cursorY;
            short savedX = this.cursorX;
            this.slide(dir, (int)this.step * 2);
            this.cursorY = savedY;
            this.cursorX = savedX;
            Util.repaint();
            return true;
        }
        return !atEdge;
    }

    /**
     * Recomputes the highlighted words for the current selection and repaints the union of their
     * old and new bounds; the repeatTimer must be non-null when it runs.
     */
    private void refreshSelection() {
        this.repeatTimer.cancel();
        this.repeatTimer = null;
        Rect2 dirtyRect = new Rect2(0, 0, 0, 0);
        Document document = this.view.document;
        if (this.selectedItems != null) {
            for (int i = 0; i < this.selectedItems.size(); i++) {
                Word w = (Word)this.selectedItems.elementAt(i);
                w.setSelection((byte)0xFF, (byte)0xFF, false);
                dirtyRect.union(w.getX(), w.getY(), w.getWidth(), w.getHeight());
            }
        }
        this.selectedItems = null;
        // 16 is passed on to findControlsIn as given.
        this.selectedItems = document.findControlsIn(this.selection.x, this.selection.y, this.selection.width, this.selection.height, (short)16);
        for (int i = 0; i < this.selectedItems.size(); i++) {
            Word w = (Word)this.selectedItems.elementAt(i);
            dirtyRect.union(w.getX(), w.getY(), w.getWidth(), w.getHeight());
            w.selectWordRange(this.selection.x, this.selection.y, this.selection.width, this.selection.height);
        }
        this.view.applyClip(dirtyRect);
        AppContext.getInstance().editor.reloadText();
    }

    /**
     * Steps the pointer in mode-1 fashion: it snaps to a control ahead, jumps 60 pixels, or, when
     * the edge is reached, returns false so handleKey starts a slide. It does nothing and returns
     * false when scaled or without a caret.
     */
    public final boolean tryMove(byte dir) {
        if (this.view.document != null && !AppContext.getInstance().input.isScaled()
            && AppContext.getInstance().caret != null) {
            short oldX = this.cursorX;
            short oldY = this.cursorY;
            Rect selected = (Rect)this.view.document.focusedControl;
            this.direction = dir;
            // Landing on a control ahead takes priority over both free movement and scrolling.
            if (this.snapToTarget()) {
                boolean outsideView = false;
                if (!Util.checkDirection(dir, this.cursorX, this.cursorY, false)) {
                    short scrollX = this.view.scrollX;
                    short scrollY = this.view.scrollY;
                    switch (dir) {
                        case 0:
                            scrollY = (short)(scrollY - 89);
                            break;
                        case 1:
                            scrollY = (short)(scrollY + 89);
                            break;
                        case 2:
                            scrollX = (short)(scrollX - 89);
                            break;
                        case 3:
                            scrollX = (short)(scrollX + 89);
                            break;
                    }
                    this.clampCursor(true, (short)5);
                    Rect selected2 = (Rect)this.view.document.focusedControl;
                    // If scrolling 89 more would still show the newly focused control, the method
                    // returns false without repainting, and the view scrolls.
                    boolean smallMove = this.canMove(dir)
                        && Util.overlaps(scrollX, scrollY, this.view.toLogical(this.view.getWidthPx()), this.view.toLogical(this.view.getHeightPx()), selected2.getX(), selected2.getY(), selected2.getWidth(), selected2.getHeight());
                    if (smallMove) {
                        outsideView = true;
                    }
                } else {
                    this.clampCursor(true, (short)5);
                }
                if (!outsideView) {
                    this.view.repaintArea(oldX - 25, oldY - 25, 50, 50);
                    this.view.repaintArea(this.cursorX - 25, this.cursorY - 25, 50, 50);
                }
                return !outsideView;
            }
            // 84 by 84 area in front of the cursor.
            Rect2 target = Util.getTarget(this.cursorX, this.cursorY, (short)84, (short)84, dir);
            // When scrolling that way is impossible, or a control accepts the area, the cursor
            // jumps 60 pixels instead of scrolling.
            if (!this.canMove(dir) || this.view.document.handlePointer(this.cursorX, this.cursorY, target.x, target.y,
                    target.width, target.height, false, this.direction)) {
                switch (dir) {
                    case 0:
                        this.cursorY = (short)(this.cursorY - 60);
                        break;
                    case 1:
                        this.cursorY = (short)(this.cursorY + 60);
                        break;
                    case 2:
                        this.cursorX = (short)(this.cursorX - 60);
                        break;
                    case 3:
                        this.cursorX = (short)(this.cursorX + 60);
                        break;
                }
                this.clampCursor(true, (short)5);
                // Focus is dropped once the cursor no longer lies on the previously focused
                // control.
                if (selected != null && !Util.hitTest(selected.getX(), selected.getY(), selected.getWidth(), selected.getHeight(), this.cursorX, this.cursorY)) {
                    this.view.document.clear();
                }
                Rect2 cursorRect = this.view.getCursorRect();
                // inner is the same object as cursorRect, so both are shrunk by 5 on each side.
                Rect2 inner = cursorRect;
                cursorRect.x += 5;
                inner.y += 5;
                inner.width -= 10;
                inner.height -= 10;
                // Inside the 5-pixel inner margin the jump succeeds; otherwise the cursor is
                // clamped, the slide is set to pull it back toward the centre, and false starts
                // the slide.
                if (!inner.contains(this.cursorX, this.cursorY)) {
                    this.clampCursor(false, (short)5);

                    this.setDirectionSpeed(dir);
                    this.view.repaintArea(oldX - 25, oldY - 25, 50, 50);
                    this.view.repaintArea(this.cursorX - 25, this.cursorY - 25, 50, 50);
                    return false;
                }
                this.view.repaintArea(oldX - 25, oldY - 25, 50, 50);
                this.view.repaintArea(this.cursorX - 25, this.cursorY - 25, 50, 50);
                return true;
            }
            // Nothing is ahead to land on, so focus is dropped if the spot 84 ahead leaves the
            // focused control, and the slide speed is set; false then starts scrolling.
            if (!Util.checkDirection(dir, this.cursorX, this.cursorY, true)) {
                short targetX = this.cursorX;
                short targetY = this.cursorY;
                switch (dir) {
                    case 0:
                        targetY = (short)(targetY - 84);
                        break;
                    case 1:
                        targetY = (short)(targetY + 84);
                        break;
                    case 2:
                        targetX = (short)(targetX - 84);
                        break;
                    case 3:
                        targetX = (short)(targetX + 84);
                        break;
                }
                if (selected != null && !Util.hitTest(selected.getX(), selected.getY(), selected.getWidth(), selected.getHeight(), targetX, targetY)) {
                    this.view.document.clear();
                }
                this.setDirectionSpeed(dir);
            }
            return false;
        }
        return false;
    }

    /**
     * In mode 1 only, probes a 60 by 25 area ahead of the cursor and moves the cursor to the
     * centre of its overlap with the focused control. For example, area (100,50,60,25) and control
     * (120,40,100,20) overlap at (120,50,40,10), giving the cursor (140,55).
     */
    private boolean snapToTarget() {
        if (this.mode != 1) {
            return false;
        }
        Rect2 hitArea = Util.getTarget(this.cursorX, this.cursorY, (short)60, (short)25, this.direction);
        if (!this.view.document.handlePointer(this.cursorX, this.cursorY, hitArea.x, hitArea.y, hitArea.width, hitArea.height, true, this.direction)) {
            return false;
        }
        Rect item = (Rect)this.view.document.focusedControl;
        if (item != null) {
            hitArea.intersect(item.getX(), item.getY(), item.getWidth(), item.getHeight());
            this.cursorX = (short)(hitArea.x + hitArea.width / 2);
            this.cursorY = (short)(hitArea.y + hitArea.height / 2);
            return true;
        }
        return false;
    }

    /**
     * Sets the extra per-tick offset that steers the cursor back toward the view centre during a
     * slide, faster the farther away it is. The unit is one eighth of the viewport; for example,
     * with 160 from centre to edge the unit is 40, so 100 pixels off centre gives 3. A cursor
     * already past the centre in the moving direction gets a negative value, so it lags behind the
     * content.
     */
    private void setDirectionSpeed(byte dir) {
        short halfW = (short)((this.view.getCenterX() - this.view.scrollX) / 4);
        short halfH = (short)((this.view.getCenterY() - this.view.scrollY) / 4);
        short dx = (short)Math.abs(this.view.getCenterX() - this.cursorX);
        short dy = (short)Math.abs(this.view.getCenterY() - this.cursorY);
        this.pendingDelta = (short)0;
        switch (dir) {
            case 0:
                this.pendingDelta = (short)(dy / halfH + 1);
                if (this.cursorY < this.view.getCenterY()) {
                    this.pendingDelta = (short)(-this.pendingDelta);
                }
                break;
            case 1:
                this.pendingDelta = (short)(dy / halfH + 1);
                if (this.cursorY > this.view.getCenterY()) {
                    this.pendingDelta = (short)(-this.pendingDelta);
                }
                break;
            case 2:
                this.pendingDelta = (short)(dx / halfW + 1);
                if (this.cursorX < this.view.getCenterX()) {
                    this.pendingDelta = (short)(-this.pendingDelta);
                }
                break;
            case 3:
                this.pendingDelta = (short)(dx / halfW + 1);
                if (this.cursorX > this.view.getCenterX()) {
                    this.pendingDelta = (short)(-this.pendingDelta);
                }
                break;
        }
    }

    /**
     * Keeps the cursor consistent with a scroll of amount pixels. A free cursor moves with the
     * content plus pendingDelta. A focused cursor stays on its control until the control scrolls
     * out; then the focus is cleared and the centring offset begins.
     */
    private void advanceCursor(byte amount) {
        Rect selected = (Rect)this.view.document.focusedControl;
        if (selected == null) {
            switch (this.direction) {
                case 0:
                    this.cursorY = (short)(this.cursorY - (amount + this.pendingDelta));
                    break;
                case 1:
                    this.cursorY = (short)(this.cursorY + (amount + this.pendingDelta));
                    break;
                case 2:
                    this.cursorX = (short)(this.cursorX - (amount + this.pendingDelta));
                    break;
                case 3:
                    this.cursorX = (short)(this.cursorX + (amount + this.pendingDelta));
                    break;
            }
            this.clampCursor(false, (short)amount);
        } else {
            Rect2 cursorRect = this.view.getCursorRect();
            switch (this.direction) {
                case 0:
                    cursorRect.y = (short)(cursorRect.y - amount);
                    break;
                case 1:
                    cursorRect.y = (short)(cursorRect.y + amount);
                    break;
                case 2:
                    cursorRect.x = (short)(cursorRect.x - amount);
                    break;
                case 3:
                    cursorRect.x = (short)(cursorRect.x + amount);
                    break;
            }
            boolean clipped = !cursorRect.contains(this.cursorX, this.cursorY);
            if (clipped || cursorRect.isEmpty()) {
                this.view.document.clear();
                this.clampCursor(false, (short)amount);
                this.setDirectionSpeed(this.direction);
            }
        }
    }

    /**
     * Clamps the cursor, on the current direction's axis only, to the document when strict or to
     * the cursor rectangle otherwise, inset by padding and by 4 on the far side. For example, a
     * 500-wide document with padding 5 allows x from 5 to 491.
     */
    private void clampCursor(boolean strict, short padding) {
        short minX = padding;
        short maxX = (short)((this.view.document.width - 4) - padding);
        short minY = padding;
        short maxY = (short)((this.view.document.height - 4) - padding);
        if (!strict) {
            Rect2 cursorRect = this.view.getCursorRect();
            minX = (short)(cursorRect.x + padding);
            maxX = (short)((cursorRect.getRight() - 4) - padding);
            minY = (short)(cursorRect.y + padding);
            maxY = (short)((cursorRect.getBottom() - 4) - padding);
        }
        if (this.direction == 2 || this.direction == 3) {
            this.cursorX = this.cursorX < minX ? minX
                : (this.cursorX > maxX ? maxX : this.cursorX);
        }
        if (this.direction == 0 || this.direction == 1) {
            this.cursorY = this.cursorY < minY ? minY
                : (this.cursorY > maxY ? maxY : this.cursorY);
        }
    }

    /**
     * Tells whether the view (or, when scaled, the zoom box) can still move in dir; codes other
     * than 0 to 3 always pass.
     */
    private boolean canMove(byte dir) {
        boolean scaled = this.view.getScaled().isScaled();
        switch (dir) {
            case 0:
                short yPos = !scaled ? this.view.scrollY : this.cursorBounds.y;
                return yPos != 0;
            case 1:
                int downPos = !scaled ? this.view.scrollY + this.view.toLogical(this.view.getHeightPx()) : this.cursorBounds.getBottom();
                return downPos < this.view.document.height;
            case 2:
                short xPos = !scaled ? this.view.scrollX : this.cursorBounds.x;
                return xPos != 0;
            case 3:
                int rightPos = !scaled ? this.view.scrollX + this.view.toLogical(this.view.getWidthPx()) : this.cursorBounds.getRight();
                return rightPos < this.view.document.width;
            default:
                return true;
        }
    }

    /**
     * Stores the caret control even when hiding, but the caret only shows while blinkOn is set;
     * showing starts a 500 ms blink.
     */
    public final void setHover(boolean show, Rect target) {
        this.tooltip = target;
        if (this.hoverTimer != null) {
            this.hoverTimer.cancel();
        }
        this.hoverTimer = null;
        if (show) {
            this.hoverTimer = new Timer();
            this.hoverTimer.schedule(new TimerCallbackTask(this, 102), 500, 500);
        }
        this.blinkOn = show;
        Util.repaint();
    }

    /**
     * Draws the blinking caret, the selection outline and a cursor image chosen by state, or in
     * scaled input the zoom box with its icon. Document coordinates are converted through the
     * scroll position and toDevice.
     */
    public final void paint(Graphics g) {
        if (this.view != null && this.view.document != null && !this.hidden) {
            AppContext ctx = AppContext.getInstance();
            // Content narrower than the viewport is drawn from its left edge, as the zoom box is.
            int paintX = this.view.screenX + this.view.toDevice(-this.view.scrollX + (ctx.input.isScaled() ? this.cursorBounds.x : this.cursorX));
            int paintY = this.view.screenY + this.view.toDevice(-this.view.scrollY + (ctx.input.isScaled() ? this.cursorBounds.y : this.cursorY));
            if (this.tooltip != null && this.blinkOn) {
                Font font = ctx.getFont(0);
                Document.InputCallback label = (Document.InputCallback)this.tooltip;
                // A control taller than two font lines is treated as wrapped; its caret is one
                // line high near the top instead of spanning the control.
                boolean twoLines = this.tooltip.getHeight() > 2 * font.getHeight();
                // A wrapped label whose text overflows its width gets no caret; the cursor is
                // still drawn.
                if (!twoLines || font.stringWidth(label.value) <= label.getWidth()) {
                    int tipScreenX = this.view.screenX + this.view.toDevice(-this.view.scrollX + this.tooltip.getX());
                    int tipScreenY = this.view.screenY + this.view.toDevice(-this.view.scrollY + this.tooltip.getY());
                    // The caret is two 1-pixel lines, one black and one in a second colour, at the
                    // preferred-width offset; the original colour is restored afterwards.
                    int barX = tipScreenX + label.getPreferredWidth();
                    int barY = tipScreenY + (twoLines ? 2 : 4);
                    int barLen = twoLines ? font.getHeight() - 4 : this.tooltip.getHeight() - 8;
                    int prevColor = g.getColor();
                    g.setColor(0);
                    Util.drawLine(g, barX, barY, barX, barY + barLen);
                    g.setColor(8421504);
                    Util.drawLine(g, barX + 1, barY, barX + 1, barY + barLen);
                    g.setColor(prevColor);
                }
            }
            // The hand image is drawn over a focused control, the wait image while the network
            // controller is busy, and otherwise the arrow; each is offset 4 pixels up and left.
            if (!ctx.input.isScaled()) {
                this.view.document.focusHistory.paint(g);
                if (this.view.document.focusedControl != null) {
                    Util.drawImageClipped(g, this.handImage, 0, 0, this.handImage.getWidth(), this.handImage.getHeight(), paintX - 4, paintY - 4);
                    return;
                }
                if (EvdeNix.instance().m_networkController.busy) {
                    Util.drawImageClipped(g, this.waitImage, 0, 0, this.waitImage.getWidth(), this.waitImage.getHeight(), paintX - 4, paintY - 4);
                    return;
                }
                Util.drawImageClipped(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), paintX - 4, paintY - 4);
            } else {
                boolean verticalAxis = false;
                int cursorW = this.view.toDevice(this.cursorBounds.width);
                int cursorH = this.view.toDevice(this.cursorBounds.height);
                Util.drawRect(g, paintX, paintY, cursorW, cursorH);
                Util.drawImageClipped(g, this.zoomImage, 0, 0, this.zoomImage.getWidth(), this.zoomImage.getHeight(), (paintX - 4) + cursorW / 2, (paintY - 4) + cursorH / 2);
            }
        }
    }

    /**
     * Moves the zoom box by dist within the visible part of the document and returns true only if
     * the full move fitted. For example, dist 7 becomes 6; moving left from x 100 with scrollX 96
     * stops at 96 and returns false, so slide then scrolls.
     */
    private boolean resizeSelection(short dist) {
        boolean fullyScrolled = true;
        // dist is made even: 1 becomes 2, and any odd value is rounded down.
        if (dist == 1) {
            dist = (short)(dist + 1);
        }
        short scrollX = this.view.scrollX;
        short scrollY = this.view.scrollY;
        // The old box area, widened by 4 on each side, is repainted before the move and again at
        // the new place, using the same size.
        int cursorOldScreenX = (this.view.screenX + this.view.toDevice(-scrollX + this.cursorBounds.x)) - 4;
        int cursorOldScreenY = (this.view.screenY + this.view.toDevice(-scrollY + this.cursorBounds.y)) - 4;
        int cursorOldW = this.view.toDevice(this.cursorBounds.width) + 8;
        int cursorOldH = this.view.toDevice(this.cursorBounds.height) + 8;
        Util.repaintRegion(cursorOldScreenX, cursorOldScreenY, cursorOldW, cursorOldH);
        dist = (short)(dist - dist % 2);
        switch (this.direction) {
            case 0:
                this.cursorBounds.y = (short)(this.cursorBounds.y - dist);
                if (this.cursorBounds.y <= scrollY) {
                    this.cursorBounds.y = scrollY;
                    fullyScrolled = false;
                }
                break;
            case 1:
                // The bottom limit is the lower of the document bottom and the viewport bottom.
                short maxBottom = (short)Math.min(this.view.document.height, scrollY + this.view.toLogical(this.view.getHeightPx()));
                this.cursorBounds.y = (short)(this.cursorBounds.y + dist);
                if (this.cursorBounds.getBottom() > maxBottom) {
                    this.cursorBounds.y = (short)(maxBottom - this.cursorBounds.height);
                    fullyScrolled = false;
                }
                break;
            case 2:
                this.cursorBounds.x = (short)(this.cursorBounds.x - dist);
                if (this.cursorBounds.x <= scrollX) {
                    this.cursorBounds.x = scrollX;
                    fullyScrolled = false;
                }
                break;
            case 3:
                short maxRight = (short)Math.min(this.view.document.width, scrollX + this.view.toLogical(this.view.getWidthPx()));
                this.cursorBounds.x = (short)(this.cursorBounds.x + dist);
                if (this.cursorBounds.getRight() > maxRight) {
                    this.cursorBounds.x = (short)(maxRight - this.cursorBounds.width);
                    fullyScrolled = false;
                }
                break;
        }
        // The cursor follows the box corner, which keeps setCursor's invariant.
        this.cursorX = this.cursorBounds.x;
        this.cursorY = this.cursorBounds.y;
        cursorOldScreenX = (this.view.screenX + this.view.toDevice(-scrollX + this.cursorBounds.x)) - 4;
        cursorOldScreenY = (this.view.screenY + this.view.toDevice(-scrollY + this.cursorBounds.y)) - 4;
        Util.repaintRegion(cursorOldScreenX, cursorOldScreenY, cursorOldW, cursorOldH);
        return fullyScrolled;
    }
}
