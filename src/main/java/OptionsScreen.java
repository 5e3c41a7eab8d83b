/*
 * Draws a five-page screen with left and right arrows and handles one pending action per frame,
 * plus a static blinking badge helper. Each updateScreen call creates the "igp" record store,
 * applies pendingAction, and then paints through drawPage. Action 1 opens the page's URL and
 * quits, action 2 plays a sound and leaves, and actions 3 and 4 step the page with wraparound.
 * Page images are loaded lazily and cached per page. drawNewBadge draws only while "igp" cannot be
 * opened, so once updateScreen has created the store the badge stops showing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class OptionsScreen {
    private final GameState game;
    private final OptionMenu menu;
    /**
     * Page index 0..4, used to index pageImages, imagePaths and urlKeys.
     */
    private int page = 0;
    /**
     * Null when the page's property is missing or empty. It decides whether the URL prompt and
     * second footer label appear and whether action 1 does anything.
     */
    private String url = null;
    private Image[] pageImages;
    private Image currentImage;
    private Image leftArrow;
    private Image rightArrow;
    /**
     * Drives a ten-frame cycle in drawPage: phases 0..4 show the prompts, and the arrows move out
     * and back across the whole cycle.
     */
    long frameCounter;
    /**
     * Set by the caller. 1 opens the URL, 2 plays a sound and leaves, 3 goes to the previous page
     * and 4 to the next. updateScreen consumes it.
     */
    public int pendingAction;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static RecordStore store;
    static Image blinkImage;
    static long lastBlinkTime;
    static boolean blinkOn;
    static long blinkPeriod;
    static final String[] imagePaths;
    static final String[] urlKeys;

    public OptionsScreen(GameState game, OptionMenu menu) {
        this.pageImages = new Image[]{null, null, null, null, null};
        this.currentImage = null;
        this.leftArrow = null;
        this.rightArrow = null;
        this.frameCounter = 0L;
        this.pendingAction = 0;
        this.game = game;
        this.menu = menu;
    }

    public static void drawNewBadge(Graphics g, int x, int y) {
        // Anchor 20 is TOP|LEFT.
        drawBlinkingBadge(g, x, y, 20);
    }

    /**
     * The badge blinks every blinkPeriod ms and only draws while storeMissing returns true.
     */
    private static void drawBlinkingBadge(Graphics g, int x, int y, int anchor) {
        if (!storeMissing()) {
            return;
        } else {
            // Toggles at most once per blinkPeriod, so the badge is visible about half the time.
            if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod) {
                blinkOn = !blinkOn;
                lastBlinkTime = System.currentTimeMillis();
            }

            if (blinkOn) {
                loadNewBadge();
                g.drawImage(blinkImage, x, y, anchor);
            }

        }
    }

    private static void loadNewBadge() {
        if (blinkImage == null) {
            try {
                blinkImage = Image.createImage("/ig_new");
            } catch (Exception e) {
            }
        }

    }

    private static boolean storeMissing() {
        if (store != null) {
            return false;
        } else {
            try {
                // Opens without creating the store, so failure means it is absent. While the store
                // is absent, every call retries the open.
                store = RecordStore.openRecordStore("igp", false);
            } catch (Exception e) {
                store = null;
            }

            return store == null;
        }
    }

    /**
     * Creates the "igp" store if needed, which makes later storeMissing calls return false.
     */
    private static void createStore() {
        if (store != null) {
            return;
        }
        try {
            store = RecordStore.openRecordStore("igp", true);
        } catch (Exception e) {
            store = null;
        }
    }

    private void loadArrows() {
        if (this.leftArrow == null) {
            try {
                this.leftArrow = Image.createImage("/ig_la");
            } catch (Exception e) {
                ;
            }
        }

        if (this.rightArrow == null) {
            try {
                this.rightArrow = Image.createImage("/ig_ra");
            } catch (Exception e) {
                ;
            }
        }
    }

    private void loadUrl() {
        try {
            // A null property makes length() throw, and the catch turns it into null, so missing
            // and empty URLs are handled the same way.
            this.url = GloftVSPG.instance.getAppProperty(urlKeys[this.page]);
            if (this.url.length() == 0) {
                this.url = null;
            }
        } catch (Exception e) {
            this.url = null;
        }

    }

    private void loadPageImage() {
        // A failed load leaves the slot null, so the load is retried on the next frame.
        if (this.pageImages[this.page] == null) {
            try {
                this.pageImages[this.page] = Image.createImage(imagePaths[this.page]);
            } catch (Exception e) {
                ;
            }
        }

        this.currentImage = this.pageImages[this.page];
    }

    private void drawPage(Graphics g) {
        int alpha;
        float greenBlue;
        int row;
        // Paints a vertical gradient outward from y 160, mirrored above and below. Red falls from
        // 255 by 1.59375 per row, reaching 0 after 160 rows. Page 3 instead fades green and blue
        // together from 174 to 24. The high byte 0xFF000000 sets full alpha.
        if (this.page != 3) {
            float red = 255.0F;

            for(row = 0; row <= 160; ++row) {
                alpha = -16777216 | (int)red;
                g.setColor(alpha);
                g.drawLine(0, 160 - row, 240, 160 - row);
                g.drawLine(0, 160 + row, 240, 160 + row);
                red -= 1.59375F;
            }
        } else {
            greenBlue = 174.0F;

            for(row = 0; row <= 160; ++row) {
                alpha = -16777216 | (int)greenBlue << 8 | (int)greenBlue;
                g.setColor(alpha);
                g.drawLine(0, 160 - row, 240, 160 - row);
                g.drawLine(0, 160 + row, 240, 160 + row);
                greenBlue -= 0.9375F;
            }
        }

        // Anchor 3 centers the image. Pages 3 and 4 place it higher, at y 75, to leave room for
        // their text lines.
        g.drawImage(this.currentImage, 120, this.page != 4 && this.page != 3 ? 120 : 75, 3);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(smallFont);
        switch (this.page) {
            case 0:
                // Anchor 17 is TOP|HCENTER, so the text is centered on x 120.
                g.drawString(this.game.labels[22], 120, 230, 17);
                g.drawString(this.game.labels[23], 120, 244, 17);
                break;
            case 1:
                g.drawString(this.game.labels[24], 120, 230, 17);
                g.drawString(this.game.labels[25], 120, 244, 17);
                break;
            case 2:
                g.drawString(this.game.labels[26], 120, 230, 17);
                g.drawString(this.game.labels[27], 120, 244, 17);
                break;
            case 3:
                g.drawString(this.game.labels[28], 120, 132, 17);
                g.setColor(16711680);
                g.drawString(this.game.labels[29], 120, 146, 17);
                g.setColor(16777215);
                row = 30;
                alpha = 160;

                // Draws labels 30..32 at y 160, 174 and 188, one line every 14 pixels.
                for(; row <= 32; alpha += 14) {
                    g.drawString(this.game.labels[row], 120, alpha, 17);
                    ++row;
                }
                break;
            case 4:
                row = 33;
                for(alpha = 132; row <= 36; alpha += 14) {
                    g.drawString(this.game.labels[row], 120, alpha, 17);
                    ++row;
                }
        }

        // Reuses row as the animation phase 0..9.
        row = (int)this.frameCounter % 10;
        if (this.url != null) {
            int width;
            if (this.page != 3 && this.page != 4) {
                if (row < 5) {
                    // Box width assumes about 11 pixels per character of labels[21].
                    width = 11 * this.game.labels[21].length() + 3;
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16711680);
                    g.fillRect((240 - width) / 2, 140, width + 2, 40);
                    g.setFont(boldFont);
                    g.setColor(16777215);
                    g.drawString(this.game.labels[20], 120, 137, 17);
                    g.drawString(this.game.labels[21], 120, 157, 17);
                }
            } else if (row < 5) {
                // Pages 3 and 4 show only a short prompt near the bottom instead of the central
                // box.
                width = 11 * this.game.labels[19].length();
                g.setClip(0, 0, 240, 320);
                g.setColor(16711680);
                g.fillRect((240 - width) / 2, 275, width, 20);
                g.setFont(boldFont);
                g.setColor(16777215);
                g.drawString(this.game.labels[19], 120, 272, 17);
            }
        }

        // In phases 0..4 the arrows move outward one pixel per frame, so the left arrow goes from
        // x 25 to 29. In phases 5..9 they move back. Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT.
        if (row < 5) {
            g.drawImage(this.leftArrow, 25 + row, 160, 24);
            g.drawImage(this.rightArrow, 214 - row, 160, 20);
        } else {
            row -= 5;
            g.drawImage(this.leftArrow, 29 - row, 160, 24);
            g.drawImage(this.rightArrow, 210 + row, 160, 20);
        }

        // The right footer label is shown only when the page has a URL.
        this.menu.drawFooter(this.game.labels[125], this.url != null ? this.game.labels[126] : "", g);
        ++this.frameCounter;
    }

    /**
     * Returns false when the screen is being left (actions 1 and 2) and true after drawing a
     * frame.
     */
    final boolean updateScreen(Graphics g) {
        createStore();
        // Loaded before the switch so that action 1 opens the URL of the page currently shown.
        this.loadUrl();
        switch (this.pendingAction) {
            case 1:
                if (this.url != null) {
                    try {
                        GloftVSPG.instance.platformRequest(this.url);
                    } catch (Exception e) {
                        ;
                    }

                    // Quits whether or not platformRequest succeeded.
                    GloftVSPG.quit();
                    this.pendingAction = 0;
                    return false;
                }
                break;
            case 2:
                this.game.playSound(7);
                this.pendingAction = 0;
                return false;
            case 3:
                // Wraps around, so previous from page 0 goes to 4 and next from 4 goes to 0.
                if (this.page == 0) {
                    this.page = 4;
                } else {
                    --this.page;
                }
                break;
            case 4:
                if (this.page == 4) {
                    this.page = 0;
                } else {
                    ++this.page;
                }
        }

        this.loadUrl();
        // Page 3 is skipped when it has no URL. Going back from 4 lands on 2, and going forward
        // from 2 lands on 4.
        if (this.url == null && this.page == 3) {
            switch (this.pendingAction) {
                case 3:
                    this.page = 2;
                    break;
                case 4:
                    this.page = 4;
            }
        }

        // Reloaded because the page may have changed in the step above.
        this.loadUrl();
        this.loadPageImage();
        this.loadArrows();
        this.drawPage(g);
        // Cleared so each action is applied for only one frame.
        this.pendingAction = 0;
        return true;
    }

    static {
        blinkImage = null;
        blinkOn = false;
        // Each blink phase lasts 500 ms.
        blinkPeriod = 500L;
        // Aligned with urlKeys by page index.
        imagePaths = new String[]{"/ig_rf06", "/ig_asp2", "/ig_mdpl", "/ig_sports", "/ig_gcc"};
        urlKeys = new String[]{"URL-RF06", "URL-ASP2", "URL-MDPL", "URL-SPORTS", "URL-OPERATOR"};
    }
}
