import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameBoard extends Display2 {

	static GameBoard instance;
	private static final int[] lookupTable;
	private static boolean advancedUnlocked, keyboardEnabled;

	private static Vector menuLines, activeEffects;
	static Vector particles;
	private static String bannerText, appProperty;
	private static int[] buttonX;
	static int[] bulletSprites;
	private static int[][] panelFrames;
	private static int menuRows, coinBonus, animTime,
	cursor, flashTicks, blinkTicks, interestRate, bossCost, campaignCost;
	static int boss;
	private static final byte[] cheatKeys;
	private static byte menuState, menuCount, nextState, bannerType, gameDifficulty,
	cellVariant, countdownLevel, animFrame, cursorCol2;
	static byte difficulty, difficulty2, campaignStage;
	static final String[] difficultyNames;
	private static boolean campaignWon;
	static TowerWars game;
	static int screenWidth, screenHeight;
	static String messages[];
	private static String labels2[];
	private static byte optionIds[][];
	private static String helpLines[][];
	private static final boolean enabledButtons[];
	static final int frameScale;
	static boolean musicOn;
	private static Image linkImage;
	private static long pressedKeys;
	private static int frameDelta;
	private static int visibleLines;

	private static void paintMenu(Graphics g) {
		if (menuState == 16) {
			paintLink(g);
		} else {
			g.setColor(3287583);
			g.fillRect(0, 24 + (screenHeight / 3), screenWidth,
			           screenHeight - (screenHeight / 3) - 24);
			if (flashTicks
			        >= 0) {
				g.setColor(8088133);
			} else {
				g.setColor(6313277);
			}

			g.fillRect(0, 0, screenWidth, (screenHeight / 3) + 24);
			for (int i = 0; i < particles.size(); i++) {
				((Particle) particles.elementAt(i)).draw(g, 0, 0);
			}
			drawAligned(g, interestRate, screenWidth >> 1, (screenHeight / 3) + 24,
			            Graphics.BOTTOM |
			            Graphics.HCENTER);
			drawMenu(g, true);
			if (menuState != 0) {
				drawAligned(g, campaignCost, screenWidth - 3, screenHeight - 3,
				            Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (menuState != 5) {
				drawAligned(g, bossCost, 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private static void paintLink(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, displayWidth, displayHeight);
		if (keyboardEnabled) {
			if (linkImage == null) {
				try {
					linkImage = Image.createImage("/WapLink1.png");
				} catch (IOException exception) {}
			}
			int imgW = linkImage.getWidth(), imgH = linkImage.getHeight();
			g.drawImage(linkImage, 0, 0, 0);
			g.setColor(16777215);
			g.drawString(messages[1], 3, screenHeight - 3,
			             Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(messages[2], screenWidth - 3, screenHeight - 3,
			             Graphics.BOTTOM | Graphics.RIGHT);
			// Key handling for state 16 lives in the paint path because updateMenu2 returns early
			// for that state.
			if ((pressedKeys & 0x40000000L) != 0) {
				// Dropping the image makes the next visit reload whichever picture matches
				// keyboardEnabled.
				linkImage = null;
				pressedKeys = 0;
				menuState = 0;
				setMenuState(menuState, true, false);
			} else if ((pressedKeys & 0x20000000L) != 0) {
				pressedKeys = 0;
				try {
					((MIDlet) game).platformRequest(new StringBuffer().append("http://").append(appProperty).toString());
				} catch (Exception ex) {}
				game.exit();
			}
		} else {
			if (linkImage == null) {
				try {
					linkImage = Image.createImage("/NoWapLink1.png");
				} catch (IOException exception) {}
			}
			int imgW = linkImage.getWidth(), imgH = linkImage.getHeight();
			g.drawImage(linkImage, (screenWidth >> 1) - (imgW >> 1), (screenHeight >> 1) - (imgH >> 1), 0);
			drawAligned(g, campaignCost, screenWidth - 3, screenHeight - 3,
			            Graphics.BOTTOM | Graphics.RIGHT);
			if ((pressedKeys & 0x40000000L) != 0) {
				linkImage = null;
				pressedKeys = 0;
				menuState = 0;
				setMenuState(menuState, true, false);
			}
		}
	}

	private static void updateMenu2() {
		// The link screen handles its own keys in paintLink, so it is skipped here.
		if (menuState == 16) {
			return;
		}
		// Once a pending state has been applied, return to the main menu, and start looping sound
		// 34 if sound is not already enabled.
		if (applyPendingState()) {
			menuState = 0;
			setMenuState(menuState, true, false);
			if (!SoundManager.isEnabled()) {
				SoundManager.load(34);
				SoundManager.play(34, true);
			}
		}
		// Snapshot of the state, used below to detect a change and rebuild the menu once.
		byte menuPrev = menuState;
		if ((pressedKeys & 0x200100L) != 0) {
			if (cursor >= 0) {
				switch (menuState) {
					case 0:
						// The unlocked main menu has six entries, with state 16 inserted at
						// position 2. Every later entry therefore shifts down by one compared with
						// the locked menu.
						if (advancedUnlocked) {
							switch (cursor) {
								case 0:
									if (campaignWon) {
										loadCampaign();
									} else {
										menuState = 1;
									}
									break;
								case 1:
									menuState = 2;
									break;
								case 2:
									menuState = 16;
									break;
								case 3:
									menuState = 3;
									break;
								case 4://options
									menuState = 4;
									break;
								case 5: //exit
									menuState = 5;
									break;
							}
						} else {
							switch (cursor) {
								case 0: //new game
									if (campaignWon) {
										loadCampaign();
									} else {
										menuState = 1;
									}
									break;
								case 1:
									menuState = 2;
									break;
								case 2:
									menuState = 3;
									break;
								case 3:
									menuState = 4;
									break;
								case 4:
									menuState = 5;
									break;

							}
						}
						break;
					case 1:
						switch (cursor) {
							case 0: //campaign
								loadCampaign();
								break;
							case 1: //play normal
								campaignStage = -1;
								gameDifficulty = 0;
								cursorCol2 = 1;
								nextState = 6;

								break;
							case 2: //play hard
								campaignStage = -1;
								gameDifficulty = 1;
								cursorCol2 = 1;
								nextState = 6;
								break;
							case 3:
								// Cycles difficulty2 through 0..3. It is saved at once and the
								// labels are rebuilt without replaying the reveal animation.
								difficulty2 = (byte) (++difficulty2 & 3);
								saveRecordStore("tow_options");
								setMenuState(menuState, true, true);
								break;
						}
						break;
					case 4:
						switch (cursor) {
							case 0:
								GameSettings.ready = !GameSettings.ready;
								if (GameSettings.ready) {
									SoundManager.load(34);
									SoundManager.play(34, true);
								} else {
									SoundManager.stopAll();
								}
								setMenuState(menuState, true, true);
								break;

							case 1:
								musicOn = !musicOn;
								GameSettings.running = musicOn;
								if (GameSettings.running) {
									SoundManager.playFor(200);
								}
								saveRecordStore("tow_options");
								setMenuState(menuState, true, true);
								break;
							case 2:
								menuState = 8;
								break;
							case 3:
								menuState = 7;
								break;
							case 4:
								menuState = 14;
								setMessage(messages[50]);
								break;
							case 5:
								menuState = 15;
								setMessage(messages[51]);
								break;
						}
						break;
					case 3:
						switch (cursor) {
							case 0:
								menuState = 9;
								setMessage(messages[45]);
								break;
							case 1:
								menuState = 10;
								setMessage(messages[46]);
								break;
							case 2:
								menuState = 11;
								setMessage(messages[47]);
								break;
							case 3:
								menuState = 12;
								setMessage(messages[48]);
								break;
							case 4:
								menuState = 13;
								setMessage(messages[49]);
								break;

						}
						break;
					case 8:
						switch (cursor) {
							case 0:
								menuState = 4;
								break;
							case 1: //reset
								bestScore = 0;
								bestEasyScore = bestHardScore = 0;
								saveRecordStore("tow_scores");
								menuState = 4;
								break;

						}
						break;
					case 5:

						switch (cursor) {
							case 0:
								menuState = 0;
								break;
							case 1:
								SoundManager.stopAll();
								((MIDlet) game).notifyDestroyed();
								break;
						}
						break;
					case 16:
						break;
					case 7:
						switch (cursor) {
							case 0:
								menuState = 4;
								break;
							case 1:
								deleteCampaignRecord();
								campaignStage = -1;
								menuState = 4;
								break;
						}
						break;
					default:
						menuState = cellVariant;
						break;
				}
			}
			// Keys are cleared after being handled so that one press acts only once.
			pressedKeys = 0;
		}
		// This key opens the exit confirmation (state 5) from any state except the link screen.
		if ((pressedKeys & 0x20000000L) != 0 && menuState != 16) {
			menuState = 5;
			pressedKeys = 0;
		}
		// Back goes to the parent menu. Options pages return to 4, help pages to 3, and top-level
		// pages to 0.
		if ((pressedKeys & 0x40000000L) != 0) {
			switch (menuState) {
				case 0:
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					menuState = 0;
					break;
				case 8:
				case 7:
				case 14:
				case 15:
					menuState = 4;
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					menuState = 3;
					break;
			}
			pressedKeys = 0;
		}
		if (menuState != menuPrev) {
			// Remember the state being left, so the default branch of the select handler can
			// return to it from a text page.
			cellVariant = menuPrev;
			setMenuState(menuState, true, false);
		}
		if ((pressedKeys & 0x40002L) != 0) {
			// For states flagged in enabledButtons the cursor scrolls text and stops at the ends.
			// Other menus wrap around.
			if (enabledButtons[menuState]) {
				cursor = (byte) Math.max(cursor - 1, 0);
			} else if (cursor >= 0) {
				--cursor;
				if (cursor < 0) {
					cursor = (byte) (menuCount - 1);
				}
			}
			pressedKeys = 0;
		}
		if ((pressedKeys & 0x1000040L) != 0) {
			if (enabledButtons[menuState]) {
				// On scrolling pages the cursor is the first visible line. It is clamped so the
				// last page stays full, and never goes below 0.
				cursor = Math.min(cursor + 1, Math.max(0, menuLines.size() - visibleLines));
			} else if (cursor >= 0) {
				++cursor;
				if (cursor >= menuCount) {
					cursor = 0;
				}
			}
			pressedKeys = 0;
		}


		for (int i = 0; i < activeEffects.size(); ++i) {
			Particle p;
			(p = (Particle) activeEffects.elementAt(i)).update(frameDelta);
			if (!p.alive) {
				activeEffects.removeElement(p);
			} else if (p.delay == 0) {
				p.advance(frameDelta);
			}
		}
		for (int i = 0; i < particles.size(); ++i) {
			Particle p;
			(p = (Particle) particles.elementAt(i)).update(frameDelta);
			if (!p.alive) {
				particles.removeElement(p);
			}
		}
		// The chance per frame is about frameDelta / 1000, so a burst appears roughly once a
		// second whatever the frame rate. frameDelta must not be 0 here.
		if (randomInt(1000 / frameDelta) == 0) {
			flashTicks = randomInt(200);
			int x = randomInt(screenWidth);
			int y = (screenHeight >> 3) + randomInt(screenHeight >> 3) + 24;

			particles.addElement(new Particle(x, y, 0, 0, 200 +
			                                  randomInt(200), buttonX));
			for (int i = 0; i < 8; ++i) {
				particles.addElement(new Particle(x, y, randomInt(120) - 60, randomInt(120) - 60, 300 +
				                                  randomInt(300), 3287583, 2 + randomInt(2)));
			}
		} else {
			// flashTicks counts down and stops at -1. paintMenu uses the lighter top colour while
			// it is 0 or more.
			flashTicks = Math.max(flashTicks - frameDelta, -1);
		}
		if (cursor >= 0) {
			if ((animTicks += frameDelta) >= 100) {
				animFrame = (byte) (++animFrame & 3);
				animTicks = 0;
			}
		} else {
			// A negative cursor means the menu lines are still being revealed, so selection and
			// movement input are ignored. Every 100 ms the cursor drops by one and line -cursor -
			// 1 is drawn. For example, with menuCount 3, cursor -2 draws line 1 and cursor -3
			// draws line 2. At -4, which is -(menuCount + 1), the cursor resets to 0 and becomes
			// selectable.
			if ((animTime += frameDelta) >= 100) {
				animTime = 0;
				--cursor;
				//stop animation
				if (cursor == -(menuCount + 1)) {
					cursor = 0;
				} else if (cursor < 0) {
					drawMenuLine(true, -cursor - 1);
				}
			}
		}
	}

	private static int animTicks;
	private static int bestScore, bestEasyScore, bestHardScore;

	static void enterInitialLetter(int index, int c) {
		if (countdownLevel == index) {
			bannerText = messages[85 + index];
			nextState = 10;
			bannerType = (byte) c;
			countdownLevel++;
			blinkTicks = 0;
			// After the letter at index 6 the sequence is finished. Setting countdownLevel to -1
			// means no later index can match.
			if (countdownLevel > 6) {
				campaignWon = false;
				saveRecordStore("tow_scores");
				countdownLevel = -1;
			}
		}
	}
	private static int killBonus;

	private static void setMessage(String s) {

		killBonus = 8;
		// Text pages are a fixed 8 cells wide, so wrapping happens at 8 * 24 - 18, which is 174
		// px.
		wrapText(s, killBonus * 24 - 18, menuLines);
		// The page height is capped at 6 rows. Longer text scrolls instead of growing the panel.
		menuRows = Math.min((menuLines.size() * (Font.getDefaultFont().getHeight() + 4) +
		                     18) / 24 + 1, 6);
		// Number of wrapped lines that fit in the capped panel. For example, with a 12 px font, 6
		// rows gives (144 - 18) / 16, which is 7 lines.
		visibleLines = (menuRows * 24 - 18) / (Font.getDefaultFont().getHeight() + 4);
		cursor = 0;
	}

	private static void setMenuState(byte index, boolean animate, boolean ignorePos) {
		if (index >= helpLines.length) {
			return;
		}
		// The number of entries comes from the helpLines row. Indexes beyond the table are
		// ignored.
		menuCount = (byte) helpLines[index].length;
		labels2 = new String[menuCount];

		int max = 0, maxScoreWidth = 0;
		if (index == 2) {
			char s[] = new char[8];
			char[] s2 = new char[8];
			char[] s3 = new char[8];
			writeDigits(bestScore, s, false, 0);
			writeDigits(bestEasyScore, s2, false, 0);
			writeDigits(bestHardScore, s3, false, 0);
			labels2[1] = new String(s);
			labels2[3] = new String(s2);
			labels2[5] = new String(s3);
		} else if (index == 4) {
			helpLines[index][0] = new StringBuffer().append(messages[21]).append(" ").
			append(GameSettings.ready ? messages[1] : messages[2]).
			toString();
			helpLines[index][1] = new StringBuffer().append(messages[22]).append(" ").
			append(musicOn ? messages[1] : messages[2]).
			toString();
			helpLines[index][2] = new StringBuffer().append(messages[23]).append(" ").
			append(difficultyNames[difficulty]).
			toString();
		} else if (index == 6) {

			helpLines[index][1] = new StringBuffer().append(messages[21]).append(" ").
			append(GameSettings.ready ? messages[1] : messages[2]).
			toString();
			helpLines[index][2] = new StringBuffer().append(messages[22]).append(" ").
			append(musicOn ? messages[1] : messages[2]).
			toString();
		} else if (index == 1) {
			helpLines[index][3] = messages[cheatKeys[difficulty2]];
		}
		for (int i = 0; i < menuCount; ++i) {

			// The locked main menu always uses these five fixed labels. Widths are measured once
			// and the loop ends on its first pass.
			if (index == 0 && !advancedUnlocked) {
				helpLines[index][0] = messages[4];
				helpLines[index][1] = messages[5];
				helpLines[index][2] = messages[7];
				helpLines[index][3] = messages[8];
				helpLines[index][4] = messages[9];
				labels2[0] = passThrough(helpLines[index][0]);
				labels2[1] = passThrough(helpLines[index][1]);
				labels2[2] = passThrough(helpLines[index][2]);
				labels2[3] = passThrough(helpLines[index][3]);
				labels2[4] = passThrough(helpLines[index][4]);
				for (int j = 0; j < 5; ++j) {
					if ((max = measureText(labels2[j], false)) > maxScoreWidth) {
						maxScoreWidth = max;
					}
				}
				break;

			} else if (optionIds[index][i] != 100) {
				helpLines[index][i] = messages[optionIds[index][i]];
			}
			if (helpLines[index][i] != null) {
				labels2[i] = passThrough(helpLines[index][i]);
			}
			if ((max = measureText(labels2[i], false)) > maxScoreWidth) {
				maxScoreWidth = max;
			}
		}
		// Panel width in 24 px cells, with padding. For example, a widest label of 100 px gives
		// 118 / 24 + 2, which is 6 cells.
		killBonus = ((maxScoreWidth + 18) / 24) + 1 + 1;

		// Panel height in 24 px rows for menu lines spaced 17 px apart. For example, with
		// menuCount 5, (85 - 6 + 18) / 24 + 1 gives 5 rows.
		menuRows = ((15 + 2) * menuCount - 6 + 18) /
		           24 + 1;
		// Vertical offset that centres the lines inside the panel. For the 5-line case above, 9 +
		// ((120 - 97) >> 1) gives 20.
		coinBonus = (9) +
		            ((menuRows * 24 - ((17) * menuCount - 6 + 18)) >> 1);
		if (!ignorePos) {
			cursor = -1;
		}
		animTime = 0;
		// With ignorePos false the cursor has just been set to -1, so -cursor - 1 is 0 and only
		// the first line is drawn here. updateMenu2 reveals the remaining lines one by one.
		drawMenuLine(animate, ignorePos ? cursor : (-cursor - 1));
	}

	private static void drawMenuLine(boolean animate, int index) {
		// The top of the vertically centred panel, plus the centring offset, plus 17 px per line.
		// When animating, the line is drawn 24 px lower.
		int y = (screenHeight - 24 * menuRows >> 1) + coinBonus + 5 + 17 * index +
		        (animate ? 24 : 0);
		int x;
		for (int j = 0; j < labels2[index].length(); ++j) {
			if (labels2[index].charAt(j) >= 0) {
				x = screenWidth - measureText(labels2[index], false) + drawGlyph(null,
				                labels2[index].charAt(j), 0, 0) + 1 >> 1;
				for (int i = 0; i < (j); ++i) {
					if (labels2[index].charAt(i) >= 0) {
						x += drawGlyph(null, labels2[index].charAt(i), 0, 0) + 1;
					} else if (menuState != 2 || index == 0 && index == 2 && index == 4) {
						x += 6;
						Particle p;
						for (int k = 0; k < 3; ++k) {
							p = new Particle(x, y, randomInt(screenWidth) -
							                 (screenWidth >> 1), -(screenHeight >> 2) + randomInt(screenHeight >>
							                                 2), 750 + randomInt(500), hsvToRgb(40, 32, 30 + randomInt(40)), 2 + randomInt(3));
							activeEffects.addElement(p);
						}
						p = (new Particle(x +
						                  Display2.scale(frameScale *
						                                 (-2 + randomInt(5))), y +
						                  Display2.scale(frameScale *
						                                 (-2 + randomInt(5))), 0, 0, 500 + randomInt(500), bulletSprites));
						activeEffects.addElement(p);
					}
				}
			}
		}
	}
}
