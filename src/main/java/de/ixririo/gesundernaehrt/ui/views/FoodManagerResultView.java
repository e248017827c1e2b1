/*
 * Draws a food pyramid of icons from a row description string and marks steps whose rules call for
 * a warning. onDraw parses pyramideStructure into rows of page indices and sizes the icons to fit
 * the view. It grays each icon beyond the portion count the callback reports for its step, and
 * records each icon's rectangle with its step in touchPlaces. Rules from the page list loaded in
 * init are evaluated by getApplyingRule, which passes the callback's portion values through
 * checkRuleApplies, checkPartApplies and resolveOperand. onTouch hit-tests the rectangles from the
 * latest draw, so it finds nothing before a draw has run.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.FoodManagerPage;
import de.ixririo.gesundernaehrt.model.Rule;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FoodManagerResultView extends View implements View.OnTouchListener {
	private static final String LOG_TAG_RULES = "Foodmanager rule engine";
	
	/**
	 * Rows are separated by "|" and each has the form "size#idx,idx,...", where idx indexes
	 * allPages and size "s" shrinks that row's icons to 75% width; nothing is drawn while this is
	 * null.
	 */
	public String pyramideStructure;
	private Drawable warnSymbol;
	public List<FoodManagerPage> allPages;
	public Context context;
	/**
	 * Decoded bitmaps keyed by file path, kept across draws so each image is decoded once per
	 * path.
	 */
	public HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	/**
	 * Rebuilt on every draw; holds the rectangle of the last icon of each step whose applying rule
	 * warns.
	 */
	public List<Rect> warningsToPlace = new ArrayList<Rect>();
	/**
	 * Maps each drawn icon rectangle to its step index; cleared and refilled on every draw and
	 * read by onTouch.
	 */
	public HashMap<Rect, Integer> touchPlaces = new HashMap<Rect, Integer>();
	public boolean drawWarningSymbols = true;
	/**
	 * Must be set before the first draw with a structure set, because onDraw and rule evaluation
	 * call it directly.
	 */
	public FoodManagerResultViewCallback callback;
	
	public interface FoodManagerResultViewCallback {
		void showHintForStep(int pagenr, String text, String title);
		
		int getPortionCount(int nr);
		
		List<Integer> getAllPortions();
	}
	
	public FoodManagerResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public FoodManagerResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FoodManagerResultView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Data loading is skipped in edit mode so layout previews need no content; there onDraw only
	 * paints a placeholder.
	 */
	private void init(Context ctx) {
		context = ctx;
		if (!isInEditMode()) {
			if (warnSymbol == null) {
				warnSymbol = ctx.getResources().getDrawable(R.drawable.warn);
			}
			if (allPages == null) {
				// The page list comes from the "food_manager" content, parsed by Gson as a JSON
				// array.
				String pagesStr = DataManager.loadCompleteContent(context, "food_manager");
				Type collectionType = new TypeToken<List<FoodManagerPage>>() {
				}.getType();
				allPages = new Gson().fromJson(pagesStr, collectionType);
			}
			setOnTouchListener(this);
		}
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (isInEditMode()) {
			// render placeholders for preview mode
			Paint p = new Paint();
			p.setColor(context.getResources().getColor(R.color.accent_color_half));
			canvas.drawRect(canvas.getClipBounds(), p);
		}
		else {
			if (pyramideStructure != null) {
				warningsToPlace.clear();
				touchPlaces.clear();
				
				String[] structure = pyramideStructure.split("\\|");
				
				int iconWidth;
				int iconHeight;
				int currPosY;
				
				int topMargin = 18;
				int bottomMargin = 10;
				int innerMargin = 10; // between images
				int leftMargin = 10;
				int rightMargin = 10;
				
				int lastStepNr = -1;
				int nrOfImagesInThisStep = 0;
				// detect max pyramid width
				int maxIconsPerRow = 0;
				// This first pass only finds the widest row, which fixes the icon width for every
				// row; rows without exactly one "#" are ignored.
				for (int i = 0; i < structure.length; i++) {
					String[] rowStructure = structure[i].split("#");
					if (rowStructure.length == 2) {
						String[] iconsToShow = rowStructure[1].split(",");
						if (iconsToShow.length > maxIconsPerRow) {
							maxIconsPerRow = iconsToShow.length;
						}
					}
				}
				
				currPosY = topMargin;
				
				// Example: a 400x300 view with three rows, widest 3 icons, gives iconWidth
				// (400-20-20)/3 = 120 and maxRowHeight (300-28-20)/3 = 84; the 4:3 height of 90 is
				// capped to 84 and the width becomes 112.
				iconWidth = (getWidth() - leftMargin - rightMargin - ((maxIconsPerRow - 1) * innerMargin)) / maxIconsPerRow;
				int maxRowHeight = (getHeight() - topMargin - bottomMargin - ((structure.length - 1) * innerMargin))
						/ structure.length;
				// image aspect 4x3 = 0.75
				iconHeight = (int) (iconWidth * 0.75);
				if (iconHeight > maxRowHeight) {
					iconHeight = maxRowHeight;
					iconWidth = (int) (iconHeight / 0.75);
				}
				
				Rect lastRect = null;
				// draw pyramid
				for (int i = 0; i < structure.length; i++) {
					String[] rowStructure = structure[i].split("#");
					if (rowStructure.length == 2) {
						String size = rowStructure[0];
						String[] iconsToShow = rowStructure[1].split(",");
						int thisRowsWidth = iconWidth;
						if ("s".equals(size)) {
							// this row contains only 75% of full size
							thisRowsWidth = (int) (0.75 * iconWidth);
						}
						// Centers the row between the margins: at width 400, two icons of 112 px
						// start at 10 + (380-224-10)/2 = 83.
						int leftPos = leftMargin + (getWidth() - leftMargin - rightMargin - iconsToShow.length * thisRowsWidth - ((iconsToShow.length - 1) * innerMargin)) / 2;
						
						
						// draw images
						for (int j = 0; j < iconsToShow.length; j++) {
							
							int pageIdx = Integer.parseInt(iconsToShow[j]);

							// A new step index closes the previous step, so its rule is checked
							// here and any warning goes on the previous icon's rectangle, which
							// may lie in an earlier row.
							if (pageIdx != lastStepNr && lastStepNr > -1) {
								// end rule block of current step, evaluate last!
								Rule rule = getApplyingRule(allPages, lastStepNr);
								if (rule != null && "yes".equals(rule.warn)) {
									if (drawWarningSymbols && lastRect != null) {
										warningsToPlace.add(lastRect);
									}
								}
								
								
								// since step changed, reset counter
								nrOfImagesInThisStep = 0;
							}
							
							lastStepNr = pageIdx;
							
							FoodManagerPage tmpPage = allPages.get(pageIdx);
							// The column position j cycles through the page's icon list, so a page
							// with two icons shows them alternately across four columns.
							int iconIdx = j % tmpPage.foodIcons.size();
							String icon = tmpPage.foodIcons.get(iconIdx);
							String path = FileHelper.getDataDirectory(context) + "/" + icon.replaceAll("data/", "");
							
							boolean grayScale = true;
							int portionsCount = callback.getPortionCount(pageIdx);
							
							// The first portionCount icons of a step stay in color and the rest
							// are grayed; four icons with 2 portions give two colored and two
							// gray. The counter keeps running across rows while the step index
							// stays the same.
							if (nrOfImagesInThisStep < portionsCount) {
								grayScale = false;
							}
							
							Bitmap bm;
							bm = imageCache.get(path);
							// When the data file is absent, a drawable named "fi_" plus the
							// lowercased file name without ".png" is used. If neither exists,
							// nothing is drawn, but the rectangle still records touches.
							if (bm == null) {
								if (new File(path).exists()) {
									bm = BitmapFactory.decodeFile(path);
								}
								else {
									String resName = "fi_" + icon.replaceAll("data/", "").toLowerCase().replace(".png", "");
									int resId = getContext().getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
									if (resId > 0) {
										bm = BitmapFactory.decodeResource(getContext().getResources(), resId);
									}
								}
								imageCache.put(path, bm);
							}
							Paint p = null;
							if (grayScale) {
								p = new Paint();
								float contrast = 1.0f;
								float brightness = 15.0f;
								// Adds 15 to each color channel, then the postConcat applies zero
								// saturation after that, giving a lightened gray.
								ColorMatrix cm = new ColorMatrix(new float[] {
										contrast, 0, 0, 0, brightness,
										0, contrast, 0, 0, brightness,
										0, 0, contrast, 0, brightness,
										0, 0, 0, 1, 0
								});
								ColorMatrix cm2 = new ColorMatrix();
								cm2.setSaturation(0);
								cm.postConcat(cm2);
								ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
								p.setColorFilter(f);
							}
							
							Rect src = null;
							int left = leftPos + (j * (thisRowsWidth + innerMargin));
							Rect dst = new Rect(left, currPosY, left + thisRowsWidth, currPosY + iconHeight);
							if (bm != null) {
								canvas.drawBitmap(bm, src, dst, p);
							}
							lastRect = dst;
							touchPlaces.put(dst, lastStepNr);
							nrOfImagesInThisStep++;
						}
					}
					
					// Also advances for rows skipped as malformed, which leaves an empty band.
					currPosY += iconHeight + innerMargin;
					
					// end rule block of the last step, evaluate last! Earlier steps are evaluated
					// where the next step starts, which may be in a later row.
					Rule rule = getApplyingRule(allPages, lastStepNr);
					if (i == structure.length - 1 && rule != null && "yes".equals(rule.warn)) {
						if (drawWarningSymbols && lastRect != null) {
							warningsToPlace.add(lastRect);
						}
					}
					
				}
				
				// draw warning symbols, if needed
				if (drawWarningSymbols && warningsToPlace.size() > 0) {
					Bitmap warnBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.warn);
					
					// top right of the rect in 14dp size
					int dpSize = (int) CommonHelper.dipToPixels(context, 14.0f);
					Rect size = new Rect(0, 0, dpSize, dpSize);
					for (Rect r : warningsToPlace) {
						int left = r.right - size.width() / 2;
						int top = r.top - size.height() / 2;
						canvas.drawBitmap(warnBitmap, null, new Rect(left, top, left + size.width(), top + size.height()), null);
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Every "&"-separated part must hold, and the first failing part stops the loop. Any exception
	 * while parsing a part or looking up a value makes the whole rule not apply.
	 */
	private boolean checkRuleApplies(String ruleStr, List<Integer> values, int currentStep) {
		/*
		 * <p> wird durch den Wert des jeweils aktuell für die Rule-Evaluation
		 * angeschauten Schritts ersetzt
		 * s0 bis s[Anzahl ausgewählter Schritte] werden durch Werte der Schritte
		 * ersetzt. Wird z.B. als Wert 7 übermittelt, wird 7 an dieser Stelle
		 * eingetragen.
		 * Erlaubte Operatoren sind UND (&), <, >, und =.
		 */
		boolean applies = true;
		
		try {
			// split rule by &
			String[] partsArr = ruleStr.split("&");
			
			
			// check each parts, if one of the parts fails, everything fails
			for (String partStr : partsArr) {
				boolean partApplies = checkPartApplies(partStr, values, currentStep);
				
				if (!partApplies) {
					applies = false;
					break;
				}
			}
			
			if (applies) {
				// all parts returned true
				Log.d(LOG_TAG_RULES, "rule " + ruleStr + " applies!");
			}
			else {
				Log.d(LOG_TAG_RULES, "rule " + ruleStr + " DOES NOT apply!");
			}
			
		}
		catch (Exception e) {
			Log.e(LOG_TAG_RULES, "Error evaluating rule >> " + ruleStr + " <<!", e);
			applies = false;
		}
		
		
		return applies;
	}
	
	/**
	 * "p" reads the current step's value. Anything containing "s" has every "s" removed and the
	 * rest used as an index, so "s3" reads values.get(3). Otherwise the operand is parsed as a
	 * literal integer. Bad numbers or indexes throw to the caller.
	 */
	private int resolveOperand(String operand, List<Integer> values, int currentStep) throws Exception {
		int result;
		
		
		String o = operand.trim();
		
		if ("p".equals(o)) {
			// value of the current step
			result = values.get(currentStep);
		}
		else if (o.indexOf("s") > -1) {
			int valueIdx = Integer.parseInt(o.replaceAll("s", ""));
			result = values.get(valueIdx);
		}
		else {
			// should be a value
			result = Integer.parseInt(o);
		}
		return result;
	}
	
	/**
	 * The part is split on runs of operator characters and must yield exactly two operands;
	 * otherwise it returns false. The operator is chosen by presence, testing ">" first, then "<",
	 * then "=", so "p>=2" compares with ">".
	 */
	boolean checkPartApplies(String partStr, List<Integer> values, int currentStep) throws Exception {
		boolean result = false;
		boolean applies = false;
		
		String[] tmpArr = partStr.split("[<=>&]+");
		
		if (tmpArr.length != 2) {
			Log.e(LOG_TAG_RULES, "rule part " + partStr + " has wrong format!");
		}
		else {
			int operand1 = resolveOperand(tmpArr[0], values, currentStep);
			int operand2 = resolveOperand(tmpArr[1], values, currentStep);
			
			
			
			if (partStr.indexOf(">") > -1) {
				
				if (operand1 > operand2) {
					applies = true;
				}
				else {
					applies = false;
				}
			}
			else if (partStr.indexOf("<") > -1) {
				if (operand1 < operand2) {
					applies = true;
				}
				else {
					applies = false;
				}
			}
			else if (partStr.indexOf("=") > -1) {
				if (operand1 == operand2) {
					applies = true;
				}
				else {
					applies = false;
				}
			}
			
			if (applies) {
				Log.d(LOG_TAG_RULES, "rule part " + partStr + " applies!");
			}
			else {
				Log.d(LOG_TAG_RULES, "rule part " + partStr + " (" + operand1 + " | " + operand2 + " DOES NOT apply!");
			}
			result = applies;
		}
		
		
		return result;
	}
	
	/**
	 * Returns the first rule of the step's page whose logic holds against the callback's portion
	 * list. It returns null when no rule holds or any lookup throws, for example for an index
	 * outside allPages.
	 */
	private Rule getApplyingRule(List<FoodManagerPage> allPages, int stepIndex) {
		
		try {
			FoodManagerPage page = allPages.get(stepIndex);
			
			List<Rule> rules = page.getResultLists();
			if (rules != null && rules.size() > 0) {
				for (Rule rule : rules) {
					
					if (checkRuleApplies(rule.logik, callback.getAllPortions(), stepIndex)) {
						return rule;
					}
				}
			}
		}
		catch (Exception e) {
			// couldn't apply rule
		}
		return null;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean hit = false;
		
		// Claiming ACTION_DOWN makes the view receive the following ACTION_UP, where the hit test
		// happens; the UP itself returns false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hit = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// search if one of the columns was touched
			
			Point p = new Point((int) event.getX(), (int) event.getY());
			
			Iterator<Rect> iterator = touchPlaces.keySet().iterator();
			
			while (iterator.hasNext()) {
				Rect r = iterator.next();
				
				// The first rectangle containing the point wins. A hint is shown only if the
				// step's applying rule has content.
				if (r.contains(p.x, p.y)) {
					int stepNr = touchPlaces.get(r);
					
					// show hint, if rule allows it
					Rule rule = getApplyingRule(allPages, stepNr);
					if (rule != null && rule.inhalt != null) {
						callback.showHintForStep(stepNr, rule.inhalt, allPages.get(stepNr).title);
					}
					return hit;
				}
			}
		}
		
		return hit;
	}
	
}
