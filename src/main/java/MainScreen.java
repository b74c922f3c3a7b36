import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.map.DataReader;
import engine.core.image.ImageLoader;
import engine.core.sprite.CharacterSprite;
import engine.ui.text.TextPanel;

public class MainScreen {
   Image[] splashImages;
   Image copyrightImage;

   /**
    * One text per help page, picked by helpPage in drawHelp; helpPage wraps between 0 and 2, so
    * the help screen relies on exactly three entries here.
    */
   public String[] introTexts = new String[] {
      "\u4e3b\u89d2\u66f9\u64cd\u63a8\u7ffb\u4f20\u7edf\uff0c\u8d85\u7ea7\u53d8\u8eab\u66f4\u6dfb\u6740\u622e\u5feb\u611f",
      "\u5e2e\u5b8b\u6c5f\u56de\u6881\u5c71\uff0c\u6551\u6641\u76d6\u4e8e\u5371\u96be\uff0c\u6218\u9ad8\u4fc5\u7834\u5b8b\u519b\uff0c\u62ff\u8d77\u624b\u4e2d\u7684\u6b66\u5668\u5c3d\u60c5\u9a70\u9a8b\u5427\uff01",
      "\u534e\u4e3d\u7684\u6280\u80fd\uff0c\u72ec\u7279\u7684\u53cc\u6b66\u5668\uff0c\u5168\u65b0\u7684\u4f53\u9a8c\u5c3d\u5728\u6076\u9b54\u730e\u624b\uff01"
   };
   public byte helpPage;
   public String[] appCodes = new String[] {"APP_ID_1", "APP_ID_2", "APP_ID_3"};

   /**
    * Shown on the about screen, where game.textPanel wraps it to the screen width and splits it
    * into pages.
    */
   String gameInfo = "\u6e38\u620f\u540d\u79f0\uff1a#r"
            +"\u4fee\u771f\u4f20\u5947-\u5929\u542f#r"
            +"\u5f00\u53d1\u5546\uff1a#r"
            +"\u661f\u6cb3\u6e38\u620f\u5de5\u4f5c\u5ba4#r"
            +"\u90ae\u7bb1\uff1asupport@studio.example#r"
            +"\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000#r"
            +"#r"
            +"\u661f\u6cb3\u6e38\u620f\u5de5\u4f5c\u5ba4\u4e3a"
            +"\u4fee\u771f\u4f20\u5947-\u5929\u542f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba";
   private long frameDelay = 20000L;
   boolean moreGamesShown = false;
   private byte state;
   /**
    * Frame counter incremented at the end of every paint and not reset in this class; drawSplash
    * reads it as elapsed frames, and tick / 2 % 2 gives 0 for ticks 0 and 1 and 1 for ticks 2 and
    * 3, which drives the blinking and one-pixel jiggle.
    */
   private int tick;
   private GameContext game;
   private CMidlet midlet;
   public int screenW;
   public int screenH;
   public byte[] sequence;
   /**
    * Maps the hero position subIndex (0..6) to a help sprite frame; for example subIndex 1 draws
    * frame 2.
    */
   public byte[] heroOrder;
   /**
    * Position in sequence, wrapped by onKey to stay within 0..sequence.length - 1.
    */
   public byte selectIndex;
   public byte subIndex;
   public Image[] soundImages;
   public Image[] menuImages;
   public Image[] flashImages;
   /**
    * Resource base names; each name's position is the menuImages index used by the draw calls, so
    * reordering this array changes which picture every draw call shows (index 23 is the label
    * drawn at the bottom right of several screens).
    */
   public String[] imageNames;
   /**
    * False until the first key press on the main menu; that press only sets it and selects
    * nothing.
    */
   public boolean promptDismissed;
   private final byte byteZero = (byte)0;
   private final byte byteOne = (byte)1;
   private final byte byteTwo = (byte)2;
   private final byte byteThree = (byte)3;
   private final byte byteFour = (byte)4;
   private final byte byteFive = (byte)5;
   private final byte byteSix = (byte)6;
   private final byte byteSeven = (byte)7;
   private final byte byteEight = (byte)8;
   private final byte byteNine = (byte)9;
   private final byte byteTen = (byte)10;
   private final byte byteEleven = (byte)11;
   private final byte byteTwelve = (byte)12;
   private final byte byteThirteen = (byte)13;
   private final byte byteFourteen = (byte)14;
   private final byte byteFifteen = (byte)15;
   public Image[] helpImages;
   /**
    * Story intro animation step 0..3; it selects the sprite frame and its upward offset in
    * drawDialogue.
    */
   public int slideCount;
   public int pageIndex;
   /**
    * Frames counted after a story page's text completes; the page advances once it passes 60.
    */
   public int holdTimer;
   public String[] storyTexts;
   /**
    * True while the story picture slides back out after a page, false while it slides in or shows
    * text.
    */
   public boolean finished;
   private byte phase;

   /**
    * Static so it survives between instances; initialize loads the 23 flash frames only when it is
    * set and then clears it, so the frames load at most once per setting.
    */
   public static boolean flashPending = false;
   FlashPlayer flashPlayer;

   /**
    * Must run after the constructor, which fills imageNames that sizes menuImages, and before any
    * paint or onKey, since those dereference game and the loaded images.
    */
   public void initialize(GameContext game, CMidlet midlet) {
      this.game = game;
      this.midlet = midlet;
      this.soundImages = new Image[2];
      this.menuImages = new Image[this.imageNames.length];
      this.flashImages = new Image[3];
      this.promptDismissed = false;
      this.screenW = game.screenWidth;
      this.screenH = game.screenHeight;
      this.selectIndex = 0;
      // menu entry order; values index the entry images at offset 3
      this.sequence = new byte[] {0, 1, 6, 2, 3, 4, 5};
      try {
         this.splashImages = new Image[3];

         // Image i comes from "/img/" + imageNames[i] + ".dat", so menuImages keeps the same order
         // as imageNames.
         for(int index = 0; index < this.imageNames.length; ++index) {
            this.menuImages[index] = ImageLoader.load("/img/" + this.imageNames[index] + ".dat");
         }

         this.soundImages[0] = ImageLoader.load("/img/sound_0.dat");
         this.soundImages[1] = ImageLoader.load("/img/sound_1.dat");
         this.flashImages[0] = ImageLoader.load("/flash/m0.dat");
         this.flashImages[1] = ImageLoader.load("/flash/m20.dat");
         this.flashImages[2] = ImageLoader.load("/flash/m1.dat");
         this.copyrightImage = Image.createImage("/img/copyright.png");
         this.flashPlayer = new FlashPlayer();
         if (flashPending) {
            flashPlayer.loadFrames("/flash/m", 23);
            flashPlayer.loadData("/flash/9x.dat");
            flashPending = false;
         }
         flashPlayer.start();

         this.helpImages = DataReader.readImages("/da/help.dat");
         // The help sprite shares helpImages and supplies both the hero frames and the story slide
         // frames.
         this.charSprite = new CharacterSprite(this.helpImages, "/img/help.bin");

         // Any IOException above skips the remaining loads, so this reset and every field after
         // the failing load stay unassigned.
         game.pendingEvent = 0;
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Runs even when loading failed, so the menu music name and story counters are always set.
      GameContext.bgmName = "menu.mid";
      this.slideCount = 0;
      this.pageIndex = 0;
      this.holdTimer = 0;
      this.finished = false;
   }

   /**
    * Needs a prior successful initialize, because flashPlayer.release is called without a null
    * check.
    */
   public void release() {
      this.game = null;
      this.menuImages = null;
      this.flashImages = null;
      this.helpImages = null;
      this.charSprite = null;
      flashPlayer.release();
      flashPlayer = null;
      this.sequence = null;

      for(int index = 0; index < this.splashImages.length; ++index) {
         this.splashImages[index] = null;
      }

   }

   /**
    * Timed purely by tick: frames 0..19 show the logo on white, 20..39 the splash image on black,
    * 40..60 draw nothing new, and from 61 the boot step is flagged and state 1 hands over to the
    * menu.
    */
   private void drawSplash(Graphics graphics) {
   
      graphics.setClip(0, 0, this.screenW, this.screenH);
      if (tick < 20) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenW, this.screenH);
         graphics.drawImage(this.game.logoImage, this.screenW / 2, this.screenH / 2, 3);
      } else if (this.tick < 40) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenW, this.screenH);
         graphics.drawImage(this.game.splashImage, this.screenW / 2, this.screenH / 2, 3);
      } else if (this.tick > 60) {
         this.game.bootStep = 1;
         this.state = 1;
      }

   }

   /**
    * Stacks the two sound images centred, the second placed below the first by the first's height
    * plus 5 pixels, with the two labels anchored to the bottom-left and bottom-right corners.
    */
   private void drawConfirm(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
      graphics.drawImage(this.soundImages[0], game.screenWidth / 2, game.screenHeight / 2, 3);
      graphics.drawImage(this.soundImages[1], game.screenWidth / 2,
            game.screenHeight / 2 + this.soundImages[0].getHeight() + 5, 3);
      graphics.setColor(16777215);
      graphics.drawString("\u662f", 0, game.screenHeight, 36);
      graphics.drawString("\u5426", game.screenWidth, game.screenHeight, 40);
   }

   /**
    * The flash animation is clipped to a 240 by 320 area while drawn and the clip is then widened
    * again so the corner label shows; when the player reports finished, the next paint shows the
    * menu.
    */
   private void drawFlashIntro(Graphics graphics) {
      if (this.flashPlayer != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
         graphics.setClip(0, 0, 240, 320);
         this.flashPlayer.draw(graphics, game.screenWidth / 2, game.screenHeight / 2);
         graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
         graphics.setColor(16777215);
         graphics.drawString("\u8df3\u8fc7", game.screenWidth, game.screenHeight, 40);
         if (this.flashPlayer.isFinished()) {
            this.state = 3;
         }
      }

   }

   /**
    * Before the first key only the blinking prompt is shown; after it, the selected entry image is
    * drawn between two copies of menuImages[2], which move one pixel in opposite directions with
    * the blink phase.
    */
   private void drawMainMenu(Graphics graphics) {
      graphics.drawImage(this.flashImages[0], game.screenWidth / 2, game.screenHeight / 2, 3);
      graphics.drawImage(this.flashImages[2], game.screenWidth / 2 - 20, game.screenHeight / 2 - 80, 3);
      graphics.drawImage(this.flashImages[1], game.screenWidth / 2, game.screenHeight / 2, 3);
      graphics.drawImage(this.copyrightImage, game.screenWidth / 2, game.screenHeight, 33);
      if (!this.promptDismissed) {
         // blinking prompt until the first key press
         if (this.tick / 2 % 2 == 0) {
            graphics.drawImage(this.menuImages[0], game.screenWidth / 2, game.screenHeight - 20, 3);
         } else {
            graphics.drawImage(this.menuImages[1], game.screenWidth / 2, game.screenHeight - 20, 3);
         }
      } else {
         graphics.drawImage(this.menuImages[2], game.screenWidth / 2 - 50 + this.tick / 2 % 2,
               game.screenHeight - 20, 3);
         FrameDrawer.drawTransformed(this.menuImages[2], graphics, 2, game.screenWidth / 2 + 45 - this.tick / 2 % 2,
               game.screenHeight - 27);
         // The entry image is menuImages[3 + sequence value]; for example selectIndex 2 gives
         // value 6, image 9 ("word6"), and confirming it opens the options screen.
         graphics.drawImage(this.menuImages[3 + sequence[selectIndex]], game.screenWidth / 2,
               game.screenHeight - 20 + this.tick / 2 % 2, 3);
         // Value 4 is the sound entry, so its on or off indicator (image 15 or 16) is added beside
         // it from the current GameContext.soundOn.
         if (sequence[selectIndex] == 4) {
            if (GameContext.soundOn) {
               graphics.drawImage(this.menuImages[15], game.screenWidth / 2 + 30,
                     game.screenHeight - 20 + this.tick / 2 % 2, 3);
            } else {
               graphics.drawImage(this.menuImages[16], game.screenWidth / 2 + 30,
                     game.screenHeight - 20 + this.tick / 2 % 2, 3);
            }
         }
      }

   }

   /**
    * Footer labels sit 2 pixels in from each side; the right one is placed by measuring its string
    * width, so it stays right-aligned for any font.
    */
   private void drawMoreGames(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("\u66f4\u591a\u6e38\u620f", game.screenWidth >> 1, 10, 17);
      graphics.fillRect((game.screenWidth >> 1) - 40, 40, 80, 2);
      graphics.drawString("\u8bf7\u8bbf\u95ee\uff1a" + game.links[1], game.screenWidth >> 1, game.screenHeight >> 1, 17);
      graphics.drawString("\u786e\u8ba4", 2, game.screenHeight - 25, 0);
      graphics.drawString("\u8fd4\u56de", game.screenWidth - 2 - graphics.getFont().stringWidth("\u8fd4\u56de"),
            game.screenHeight - 25, 0);
   }

   /**
    * Draws help page helpPage: its text block, a "n/3" counter between left and right arrows, that
    * page's picture at the top and two labels in the bottom corners.
    */
   private void drawHelp(Graphics graphics) {
      int width = game.screenWidth;
      int height = game.screenHeight;
      graphics.setClip(0, 0, width, height);
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(16777215);
      // The text is handed to the panel on every frame; onKey resets the panel when the page
      // changes.
      game.textPanel.setText(this.introTexts[this.helpPage], 100, 60, false, 0, 16777215);
      int xpos = width / 2;
      int ypos = height / 2 - 30;
      game.textPanel.drawBlock(graphics, xpos - 50, ypos, -2, 5, true);
      graphics.setClip(0, 0, width, height);
      graphics.drawString("" + (1 + this.helpPage) + "/3", xpos, height - 33, 0);
      TextPanel.drawLeftArrow(graphics, xpos - 20, height - 30, 16777215, 0, 5);
      TextPanel.drawRightArrow(graphics, xpos + 30, height - 30, 16777215, 0, 5);
      graphics.setClip(0, 0, width, height);
      graphics.drawImage(splashImages[helpPage], xpos, 30, 3);
      graphics.setColor(16777215);
      graphics.drawImage(menuImages[23], screenW, screenH, 40);
      graphics.drawImage(menuImages[26], 0, screenH, 36);
   }

   /**
    * Shows the hero frame heroOrder[subIndex] with up and down arrows that move apart and together
    * by one pixel as the blink phase alternates.
    */
   private void drawCharSelect(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenW, this.screenH);
      // (screenHeight - 320) / 2 centres a 320-pixel-tall layout; for example a 360-pixel screen
      // puts the sprite at y 70.
      charSprite.draw(graphics, heroOrder[subIndex], null, 35 + game.offsetX / 2, 50 + (game.screenHeight - 320) / 2);
      graphics.setClip(0, 0, this.screenW, this.screenH);
      graphics.setColor(16777215);
      graphics.drawImage(menuImages[23], screenW / 2 + 50, this.screenH / 2 + 73, 17);
      TextPanel.drawDownArrow(graphics, this.screenW / 2 - 5, this.screenH / 2 + this.tick / 2 % 2 + 80, 16777215, 0, 5);
      TextPanel.drawUpArrow(graphics, this.screenW / 2 - 5, this.screenH / 2 - this.tick / 2 % 2 - 5 + 80, 16777215, 0, 5);
   }

   /**
    * Draws a panel frame, title and footer label, then the paged game information, plus a page
    * counter when it spans more than one page.
    */
   private void drawAbout(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenW, this.screenH);
      FrameDrawer.drawPanel(graphics, 15154063, screenW / 2 - 100, screenH / 2 - 152, 200, 304, menuImages[14], menuImages[13]);
      graphics.drawImage(menuImages[6], screenW / 2, 20, 3);
      graphics.setColor(16777215);
      graphics.drawImage(menuImages[23], screenW / 2 + 70, screenH - 35, 17);
      // On screens at least 240 wide the text width also shrinks by game.offsetX; for example a
      // 240 screen with offsetX 0 gives 180 pixels.
      if (game.screenWidth >= 240) {
         game.textPanel.setText(this.gameInfo, this.screenW - 20 - 40 - game.offsetX, 200, false, 0, 16777215);
      }
      else {
         game.textPanel.setText(this.gameInfo, this.screenW - 40 - 20, 200, false, 0, 16777215);
      }
      game.textPanel.draw(graphics, 30 + game.offsetX / 2, 30, false);
      if (game.textPanel.pageCount() > 1) {
         graphics.drawString(game.textPanel.pageNumber() + " / " + game.textPanel.pageCount(), game.screenWidth / 2,
               game.screenHeight - 25, 17);
      }

   }

   private void drawEmpty(Graphics graphics) {
   }

   private void drawSpare(Graphics graphics) {
   }

   CharacterSprite charSprite;

   /**
    * Plays one story page per cycle: slideCount rises 0..3 drawing frames 7..10 at y 50, 34, 18,
    * 2. Then page image 17 + pageIndex and its text appear until the text is complete plus 60
    * frames. After that finished makes slideCount fall back to 0, and the next page starts.
    */
   private void drawDialogue(Graphics graphics) {
      graphics.setColor(1850701);
      graphics.fillRect(0, 0, screenW, screenH);

      charSprite.draw(graphics, 7 + slideCount, null, game.offsetX / 2, 50 - slideCount * 16);

      if (!this.finished) {
         // slide the picture in before showing the page text
         if (this.slideCount < 3) {
            ++this.slideCount;
         } else {
            graphics.drawImage(menuImages[17 + pageIndex], screenW / 2, 70, 3);
            game.textPanel.setText(this.storyTexts[this.pageIndex], this.screenW - 20, 200, true, 10, 11530745);
            this.game.textPanel.draw(graphics, 10, 150, true);
            // pageIndex advances only here, after the hold, so a page's text stays fully visible
            // for 60 frames before the picture leaves.
            if (game.textPanel.isComplete()) {
               if (holdTimer < 60) {
                  ++holdTimer;
               } else {
                  game.textPanel.reset();
                  finished = true;
                  pageIndex++;
                  holdTimer = 0;
               }
            }
         }
      } else if (this.slideCount > 0) {
         --this.slideCount;
      } else {
         finished = false;
         // After the third page slides out, pageIndex 3 switches the game out of the menu; below 3
         // the cycle restarts with the next page.
         if (pageIndex >= 3) {
            GameContext.setState((byte) 3);
         }
      }
   }

   public void renderBlank(Graphics graphics) {
   }

   private void drawIdle(Graphics graphics) {
   }

   private void drawPlaceholder(Graphics graphics) {
   }

   /**
    * Handles one key for the current state; only states 2 to 7, 12, 14 and 15 react. The codes 50,
    * 52, 53, 54 and 56 match Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8, and 1, 2,
    * 5, 6 and 8 match the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE.
    */
   public void onKey(int keycode) {
      switch(state) {
      case 0:
         break;
      case 1:
         break;
      case 2:
         if (keycode == -7) {
            state = 3;
         }
         break;
      case 3: 
         if (!this.promptDismissed) {
            promptDismissed = true;
            break;
         }
         // Left moves back and right moves forward through sequence, both wrapping; for example
         // right at index 6 returns to 0 and left at 0 goes to 6.
         if (keycode != 52 && keycode != 2) {
            if (keycode == 54 || keycode == 5) {
               if (selectIndex < this.sequence.length - 1) {
                  ++this.selectIndex;
               } else {
                  this.selectIndex = 0;
               }
            } else if (keycode == 53 || keycode == -6 || keycode == 8) {
               // Dispatches on the entry value rather than the position: 0 starts the story intro,
               // 1 loads the save, 2 opens the hero viewer, 3 the about text, 6 options, 5 the
               // exit dialog and 4 toggles sound.
               switch (sequence[selectIndex]) {
               case 0:
                  state = 10;
                  game.textPanel.reset();
                  break;

               case 1:
                  // When the loaded save reports progress 0, it is treated like a new game and the
                  // story intro plays instead of resuming.
                  game.storage.load(100);
                  if (game.progress == 0) {
                     state = 10;
                     game.textPanel.reset();
                  }
                  else {
                     game.textPanel.reset();
                     game.resumed = true;
                     GameContext.setState((byte) 3);
                  }
                  break;
               case 2:
                  subIndex = 0;
                  state = 5;
                  break;
               case 3:
                  game.textPanel.reset();
                  state = 6;
                  break;
               case 6:
                  state = 7;
                  break;
               case 5:
                  state = 12;
                  break;
               case 4:
                  GameContext.soundOn = !GameContext.soundOn;
                  break; 
               case 19:
                  state = 4;
                  this.game.textPanel.reset();
                  break;
               default:
                  break;
               }
            }
         } else if (this.selectIndex > 0) {
            --this.selectIndex;
         } else {
            this.selectIndex = (byte)(this.sequence.length - 1);
         }
         break;
      case 4:
         if (keycode == -7) {
            state = 3;
            break;
         }
         // Left and right cycle the help pages 0..2 with wraparound, resetting the panel so the
         // new page's text is laid out afresh.
         if (keycode != 52 && keycode != 2) {
            if (keycode == 54 || keycode == 5) {
               game.textPanel.reset();
               if (helpPage < 2) ++helpPage;
               else  helpPage = 0;
            }
            else if (keycode == -6) {
               // The page picks the application property name, for example page 0 reads "Tj1Url",
               // and the application quits right after opening it.
               game.browser.open(this.midlet.getAppProperty("Tj"+(helpPage+1)+"Url"));
               midlet.quit();
            }
         }
         else {
            game.textPanel.reset();
            if (helpPage > 0) --helpPage;
            else helpPage = 2; 
         }
         break;
      case 5:
         if (keycode == -7) {
            state = 3;
            break;
         } else if (keycode == 50 || keycode == 1) {
            if (subIndex > 0) {
               --subIndex;
            } else {
               subIndex = 6;
            }
         } else if (keycode == 56 || keycode == 6) {
            if (subIndex < 6) {
               ++subIndex;
            } else {
               subIndex = 0;
            }
         }
         break;
      // Scrolls the about text; -7 leaves for the menu before the scroll checks are reached.
      case 6: 
         if (keycode == -7) {
            state = 3;
            break;
         }
         else if (keycode == 50 || keycode == 1) {
            game.textPanel.scrollUp();
         }
         else if (keycode == 56 || keycode == 6) {
            game.textPanel.scrollDown();
         }
         else if (keycode == -7) {
            state = 3;
         }
         break;
      case 7:
         // StoryController interprets the key against the listed key codes; result 0 returns to
         // the menu and 1 opens the exit dialog with mode 2.
         int result = StoryController.handleOptionsKey(keycode, -6, -7, 8, 53, this.midlet);
         if (result == 0) {
            state = 3;
         }
         else if (result == 1) {
            state = 12;
            StoryController.mode = 2;
         }
         break;
      case 12:
         result = StoryController.handleExitKey(keycode, -6, -7, 8, 53, this.midlet);
         System.out.println("1");
         // The outcome depends on the result together with StoryController.mode: result 1 quits in
         // mode 1 or 2, while result 0 in mode 0 or result 2 in mode 2 returns to the menu, the
         // latter also clearing the mode.
         if (result == 0 && StoryController.mode == 0) {
            state = 3;
         }
         else if (result == 1 && StoryController.mode == 1) {
            midlet.quit();
         }
         else if (result == 1 && StoryController.mode == 2) {
            midlet.quit();
         }
         else if (result == 2 && StoryController.mode == 2) {
            state = 3;
            StoryController.mode = 0;
         }
           
         break;
      case 8:
         break;
      case 9:
         break;
      case 10:
         break;
      case 11:
         break;
      case 13: 
         break;
      case 14:
         onKeyCopyright(keycode);
         break;
      case 15:
         // Only -7 with phase 1 leaves this blank state; it clears phase and the panel on the way
         // back to the menu.
         if (keycode == -7) {
            if (phase == 1) {
               phase = 0;
               state = 3;
               game.textPanel.reset();
            }
         }
         break;
      }

   }

   public void onKeyHold(int keycode) {
   }

   /**
    * Sets up the lookup tables before initialize needs them. The starting state comes from the
    * static flags: pending flash media starts at the splash, a first run goes through state 1, and
    * otherwise the menu shows directly.
    */
   public MainScreen() {
      this.heroOrder = new byte[] {0, 2, 3, 4, 5, 6, 1};
      this.imageNames = new String[] {"word8", "word9", "jt", "word0", "word1", "word3", "word4", "word2", "word5",
            "word6", "sphinx", "0_1", "0_2", "up", "left", "kai", "guan", "p1", "p2", "p3", "word20", "word21",
            "word22", "fanhui", "shangchuan", "gengduo", "xiazai"};
      this.storyTexts = new String[] {
         "\u6570\u5343\u5e74\u524d\uff0c\u4ed9\u9b54\u4e24\u9053\u6c34\u706b\u4e0d\u5bb9\u3002\u7ecf\u8fc7\u4e00\u573a\u60e8\u70c8\u5927\u6218\u4e4b\u540e\uff0c\u9b54\u9053\u88ab\u706d\uff0c\u6240\u6709\u4fee\u771f\u5178\u7c4d\u7981\u6bc1\uff0c\u6240\u6709\u4ed9\u5668\u6d88\u5931\u4e0d\u89c1\u3002",
         "\u6570\u5343\u5e74\u540e\uff0c\u5929\u4e0b\u4fee\u771f\u70ed\u6f6e\u518d\u6b21\u6d8c\u73b0\uff0c\u8d8a\u6765\u8d8a\u591a\u7684\u666e\u901a\u4eba\u52a0\u5165\u5230\u4fee\u771f\u884c\u5217\uff0c\u5c81\u6708\u7ffb\u8fc7\u65e0\u60c5\u7684\u4e00\u9762\u3002",
         "\u66fe\u51e0\u4f55\u65f6\uff0c\u5929\u4e0b\u7a81\u7136\u53c8\u6d41\u4f20\u8d77\u4e00\u4e2a\u9884\u8a00\uff1a\u201c\u8840\u5251\u6a2a\u7a7a\u67d3\u51e1\u5c18\uff0c\u7384\u5929\u9b54\u8840\u6d12\u7a79\u5dde\uff01\u201d \u8840\u9b54\u5c06\u73b0\uff0c\u5929\u4e0b\u5eb6\u6c11\u5373\u5c06\u9677\u5165\u4ed9\u9b54\u5927\u6218\u7684\u65cb\u6da1\uff0c\u8840\u5149\u5c06\u518d\u6b21\u7b3c\u7f69\u4e8e\u5929\u4e0b\u3002"
      };
      if (flashPending) {
         this.state = 0;
      } else if (GameContext.firstRun) {
         this.state = 1;
         // Clearing firstRun means only the first instance after start-up takes the state 1 route.
         GameContext.firstRun = false;
         this.soundImages = null;
      } else {
         this.state = 3;
      }
   }

   /**
    * Draws the screen for the current state and then advances tick once per call, including calls
    * that draw nothing.
    */
   public void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         this.drawSplash(graphics);
         break;
      case 1:
         // State 1 draws nothing: this frame jumps to the menu and applies the game's default
         // sound setting.
         state = 3;
         GameContext.soundOn = game.soundDefault;
         soundImages = null;
         break;
      case 2:
         this.drawFlashIntro(graphics);
         break;
      case 3:
         this.drawMainMenu(graphics);
         break;
      case 4:
         this.drawHelp(graphics);
         break;
      case 5:
         this.drawCharSelect(graphics);
         break;
      case 6:
         this.drawAbout(graphics);
         break;
      case 7:
         StoryController.drawOptions(graphics);
         break;
      case 8:
         this.drawEmpty(graphics);
         break;
      case 9:
         this.drawSpare(graphics);
         break;
      case 10:
         this.drawDialogue(graphics);
         break;
      case 11:
         this.drawPlaceholder(graphics);
         break;
      case 12:
         StoryController.drawExitDialog(graphics);
         break;
      case 13:
         this.drawIdle(graphics);
         break;
      case 14:
         drawCopyright(graphics);
         break;
      case 15:
         this.renderBlank(graphics);
      }

      ++this.tick;
   }

   public void drawCopyright(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("\u7248\u6743\u58f0\u660e", game.screenWidth >> 1, 10, 17);
      String info = "\u60a8\u6b63\u5728\u4f7f\u7528\u7684\u5e94\u7528\u7a0b\u5e8f"
      +"\u7531\u661f\u6cb3\u6e38\u620f\u5de5\u4f5c\u5ba4\u5f00\u53d1\uff0c"
      +"\u5e76\u62e5\u6709\u5176\u5168\u90e8\u77e5\u8bc6\u4ea7\u6743\u548c\u7248\u6743\u3002"
      +"\u6b64\u5e94\u7528\u7a0b\u5e8f\u4e3a\u6f14\u793a\u7248\u672c\uff0c\u53ea\u63d0"
      +"\u4f9b\u4e8e\u5408\u4f5c\u4f19\u4f34\u6f14\u793a\u4f7f\u7528\uff0c"
      +"\u4efb\u4f55\u672a\u7ecf\u672c\u516c\u53f8\u6388\u6743\u7684\u4f20\u64ad\u548c\u4f7f"
      +"\u7528\u884c\u4e3a\uff0c\u672c\u516c\u53f8\u90fd\u5c06\u8ffd\u7a76\u5176\u76f8\u5173\u7684\u6cd5\u5f8b\u8d23\u4efb\u3002";
      // Text is set only while the panel is empty, so scrolling survives across frames; the page
      // height is rounded down to a multiple of 25, for example a 310-pixel screen gives 260 then
      // 250.
      if (game.textPanel.isEmpty()) { game.textPanel.setText(info, game.screenWidth - 20, (game.screenHeight - 50) / 25 * 25, false, 0, 16777215); }
      game.textPanel.draw(graphics, 10, 30, false);

      if (game.textPanel.pageCount() > 1) {
         graphics.drawString(game.textPanel.pageNumber() + " / " + game.textPanel.pageCount(), game.screenWidth / 2,
               game.screenHeight - 25, 17);
      }

      graphics.setColor(16777215);
      graphics.setClip(0, 0, this.screenW, this.screenH);
      graphics.drawString("\u662f", 0, this.screenH, 36);
      graphics.drawString("\u5426", this.screenW, this.screenH, 40);
   }

   /**
    * Up and down scroll the notice, confirm keys clear the panel and restart at the splash state,
    * and -7 quits the application.
    */
   public void onKeyCopyright(int keyCode) {
      if (keyCode == 50 || keyCode == 1) {
         game.textPanel.scrollUp();
      }
      else if (keyCode == 56 || keyCode == 6) {
         game.textPanel.scrollDown();
      }
      else if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
         state = 0;
         game.textPanel.reset();
      }
      else if (keyCode == -7) {
         midlet.quit();
      }
   }
}
