/**
 * The images of the screens, loaded from the packs under /data/ while a screen draws them.
 */
public final class Assets {
    public static SpriteImage[] digits;
    public static SpriteImage colon;
    public static SpriteImage[] smallDigits;
    public static SpriteImage[] timeBar;
    public static SpriteImage timeWarning;
    public static SpriteImage[] exitArrows;
    public static SpriteImage[] exitMarks;
    public static SpriteImage[] sparkles;
    public static SpriteImage comboLabel;
    public static SpriteImage cornerIcon;
    public static SpriteImage markerIcon;
    public static SpriteImage[] moveIcons;
    public static SpriteImage[] pieces;
    public static SpriteImage[] stars;
    public static SpriteImage[] bannerParts;
    public static SpriteImage menuBar;
    public static SpriteImage introPanel;
    public static SpriteImage goLabel;
    public static SpriteImage levelLabel;
    public static SpriteImage startLabel;
    public static SpriteImage[] stageImages;
    public static SpriteImage bonusTitle;
    public static SpriteImage[] slideImages;
    public static SpriteImage celebration;
    public static SpriteImage[] gameOverImages;
    public static SpriteImage[] fallingImages;
    public static SpriteImage[] gaugeBase;
    public static SpriteImage[] gaugeSegments;
    /**
     * Indexed by tile code, so 163 entries cover codes 0..162; loadTiles fills only 140..161.
     */
    public static SpriteImage[] tiles = new SpriteImage[163];

    /**
     * Keeps no instance state; every image lives in a static field.
     */
    public Assets(GameCanvas canvas) {
    }

    private static SpriteImage[] load(String name) {
        // open returns 0 when the pack cannot be read, so the array is then empty.
        int count = GameCanvas.imageLoader.open("/data/" + name + ".mgd");
        SpriteImage[] images = new SpriteImage[count];
        for (int i = 0; i < count; ++i) {
            images[i] = new SpriteImage();
            images[i].image = GameCanvas.imageLoader.getImage(i);
        }
        // getImage decodes from the byte arrays that open kept, so the calls must run as open,
        // getImage, close; close then drops those bytes once every Image exists.
        GameCanvas.imageLoader.close();
        return images;
    }

    /**
     * Half-open range: part(images, 8, 13) gives the 5 entries 8..12. System.arraycopy copies
     * references, so the slice shares the SpriteImage objects with the pack.
     */
    private static SpriteImage[] part(SpriteImage[] images, int from, int to) {
        SpriteImage[] result = new SpriteImage[to - from];
        System.arraycopy(images, from, result, 0, to - from);
        return result;
    }

    // the images every play screen uses, loaded at start
    public static void loadSet(int set) {
        SpriteImage[] images;
        // Each set number 0..6 loads one pack; any other value loads nothing.
        switch (set) {
            case 0: {
                images = load("digits");
                // The first ten images become digits and the eleventh the colon, so this pack
                // needs at least 11 images.
                digits = part(images, 0, 10);
                colon = images[10];
                break;
            }
            case 1: {
                smallDigits = load("smalldigits");
                break;
            }
            case 2: {
                images = load("timebar");
                timeBar = part(images, 0, 14);
                timeWarning = images[14];
                break;
            }
            case 3: {
                images = load("exits");
                exitArrows = part(images, 0, 8);
                exitMarks = part(images, 8, 13);
                break;
            }
            case 4: {
                images = load("effects");
                sparkles = part(images, 0, 3);
                comboLabel = images[3];
                cornerIcon = images[4];
                markerIcon = images[5];
                moveIcons = part(images, 6, 8);
                break;
            }
            case 5: {
                pieces = load("pieces");
                break;
            }
            case 6: {
                images = load("stars");
                stars = part(images, 0, 5);
                bannerParts = part(images, 5, 9);
                break;
            }
        }
    }

    public static void setMenuAssetsLoaded(boolean loaded) {
        // Unloading just drops the reference; loading keeps only the pack's first image.
        menuBar = loaded ? load("menutop")[0] : null;
    }

    public static void setIntroAssetsLoaded(boolean loaded) {
        // When unloading, an all-null array of 14 lets the same assignments set each single field
        // to null without a second code path.
        SpriteImage[] images = loaded ? load("intro") : new SpriteImage[14];
        introPanel = images[0];
        goLabel = images[1];
        levelLabel = images[2];
        startLabel = images[3];
        // stageImages is also assigned by setMapAssetsLoaded, so whichever of the two calls runs
        // last decides what it holds.
        stageImages = loaded ? part(images, 4, 14) : null;
    }

    public static void setBonusAssetsLoaded(boolean loaded) {
        SpriteImage[] images = loaded ? load("bonus") : new SpriteImage[5];
        bonusTitle = images[0];
        // levelLabel is shared with the intro set: loading the bonus set replaces the intro's
        // image, and unloading it sets the field to null even while the intro set is loaded.
        levelLabel = images[1];
        // slideImages is shared with loadMapMarkers and cleared by setMapAssetsLoaded(false).
        slideImages = loaded ? part(images, 2, 5) : null;
    }

    public static void setEndingAssetsLoaded(boolean loaded) {
        celebration = loaded ? load("ending")[0] : null;
    }

    public static void setGameOverAssetsLoaded(boolean loaded) {
        // When unloading, images stays null and part is never reached, because each slice tests
        // loaded first.
        SpriteImage[] images = loaded ? load("gameover") : null;
        gameOverImages = loaded ? part(images, 0, 4) : null;
        fallingImages = loaded ? part(images, 4, 9) : null;
    }

    public static void setMapAssetsLoaded(boolean loaded) {
        stageImages = loaded ? load("map") : null;
        if (!loaded) {
            // Unloading the map also drops the markers that loadMapMarkers stored in slideImages.
            slideImages = null;
        }
    }

    // the markers of the stages already done
    public static void loadMapMarkers() {
        // The markers replace whatever the bonus set left in slideImages.
        slideImages = load("markers");
    }

    public static void setGaugeAssetsLoaded(boolean loaded) {
        SpriteImage[] images = loaded ? load("gauge") : null;
        gaugeBase = loaded ? part(images, 0, 4) : null;
        gaugeSegments = loaded ? part(images, 4, 14) : null;
    }

    // the cursor, the pieces and the empty field cell
    public static void loadTiles() {
        // 22 tiles, codes 140..161, each from its own PNG resource.
        for (int i = 140; i <= 161; ++i) {
            tiles[i] = new SpriteImage();
            // loadImage ignores a failed load, leaving that tile's image null.
            Renderer.loadImage(tiles[i], "/img/I_Tile[" + i + "].pngnx");
        }
    }

    /**
     * Half-open: unloadTiles(140, 162) clears codes 140..161.
     */
    public static void unloadTiles(int from, int to) {
        for (int i = from; i < to; ++i) {
            tiles[i] = null;
        }
    }
}
