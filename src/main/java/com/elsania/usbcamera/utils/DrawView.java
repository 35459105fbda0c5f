/*
 * Draws AI detection results as a transparent overlay on a camera preview. Callers set a mode and
 * push data through the setters, and most setters call postInvalidate. onDraw clears the view,
 * then draws one kind of result according to mAImode: a body skeleton, body boxes, face boxes with
 * labels, a hand-action word, face boxes with names, or a dimmed capture frame. Incoming
 * coordinates are in preview space and are scaled to canvas size. initDrawView must set nonzero
 * preview dimensions before any mode that scales is drawn, because the scaling divides by them.
 */
package com.elsania.usbcamera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.usbcamera.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mAImode picks exactly one drawing branch in onDraw, and the data lists for the other modes are
 * kept but not drawn.
 */
public class DrawView extends View {
  /**
   * These are internal mode values. initDrawView maps its own external codes 3 to 6 onto them,
   * while setCoord stores its mode argument unchanged.
   */
  public static final int AI_CLOSE = 0;
  public static final int AI_BODY = 2;
  public static final int AI_BODY_POINT = 3;
  public static final int AI_FACE = 1;
  public static final int AI_HAND_ACTION = 4;
  public static final int AI_FACE_NAME = 5;
  public static final int AI_ADD_FACE = 6;

  /**
   * The setters replace these references wholesale. coords is read with get(i) for i from 0 to
   * size-1, so its keys are expected to be consecutive from 0.
   */
  List<Rect> bodyrect = new ArrayList<Rect>();
  List<FaceInfo> facerect = new ArrayList<FaceInfo>();
  List<Integer> handAction = new ArrayList<Integer>();
  Map<Integer, List<CoordInfo>> coords = new HashMap<Integer, List<CoordInfo>>();
  Map<Integer, String> names = new HashMap<Integer, String>();
  Paint paint, textpaint;
  /**
   * Preview size is the coordinate space of incoming data. Canvas size is cached by onDraw for
   * getCoordX and getCoordY.
   */
  int mPreviewWidth = 0;
  int mPreviewHeight = 0;
  int mCanvasWidth = 0;
  int mCanvasHeight = 0;
  int mAImode = 0;
  boolean rotation = false;
  /**
   * These resource arrays are indexed directly by FaceInfo.gender and by the hand-action value.
   */
  String[] genders;
  String[] distance;
  String[] hand_actions;

  public DrawView(Context context) {
    super(context);
    init();
  }

  public DrawView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DrawView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    genders = getResources().getStringArray(R.array.gender);
    distance = getResources().getStringArray(R.array.distance);
    hand_actions = getResources().getStringArray(R.array.hand_action);

    // The view draws into its own hardware layer, so the CLEAR modes used in onDraw erase pixels
    // within this view's layer.
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // The stroke paint is shared across frames. The face modes change its color, and that color
    // persists until another branch or initDrawView sets it again.
    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    paint.setColor(Color.GREEN);
    paint.setStrokeWidth(5);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setDither(true);
    paint.setFilterBitmap(true);

    // Center alignment lets the x value passed to drawText be the horizontal middle of a box.
    textpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    textpaint.setColor(Color.GREEN);
    textpaint.setTextSize(48);
    textpaint.setTextAlign(Paint.Align.CENTER);
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int canvaswidth = canvas.getWidth();
    int canvasheight = canvas.getHeight();
    mCanvasWidth = canvas.getWidth();
    mCanvasHeight = canvas.getHeight();
    // The canvas is wiped to transparent on every frame so that shapes from the previous frame
    // disappear.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    if (mAImode == AI_BODY_POINT) {
      if (coords != null && coords.size() > 0) {
      // A missing key or an empty list returns from onDraw entirely, so the people after it are
      // not drawn.
      for (int i = 0; i < coords.size(); i++) {
        List<CoordInfo> coord = coords.get(i);
        if (coord == null || coord.size() <= 0) {
          return;
        }

        // A coordinate of 0 means the point is absent. The head is drawn only when points 0 and 1
        // both exist.
        if (getCoordX(coord, 0) != 0 && getCoordY(coord, 0) != 0 && getCoordX(coord, 1) != 0 && getCoordY(coord, 1) != 0) {
          float x0 = getCoordX(coord, 0);
          float x1 = getCoordX(coord, 1);
          float y0 = getCoordY(coord, 0);
          float y1 = getCoordY(coord, 1);
          float r = (float)Math.sqrt(Math.abs((getCoordX(coord, 1) - getCoordX(coord, 0)) * (getCoordX(coord, 1) - getCoordX(coord, 0))
                  + (getCoordY(coord, 1) - getCoordY(coord, 0)) * (getCoordY(coord, 1) - getCoordY(coord, 0))))/2;
          // The circle's diameter spans from point 0 to a spot 80% of the way toward point 1, and
          // a line fills the remaining 20%. For example, with points at (100,100) and (100,200): r
          // is 50, leg_r is 40, the spot is (100,180), the circle is centered at (100,140), and
          // the line runs from y=180 to y=200.
          float leg_r = r * 4 / 5;
          float x1_leg = x0 + (x1 - x0) * leg_r / r;
          float y1_leg = y0 + (y1 - y0) * leg_r / r;
          float body_x = (x0 + x1_leg)/2;
          float body_y = (y0 + y1_leg)/2;
          Log.e("DrawView","AI_BODY_POINT r= "+ r);
          canvas.drawCircle(body_x, body_y, leg_r, paint);
          canvas.drawLine(x1, y1, x1_leg, y1_leg, paint);
        }

        // Point 1 links to points 4 and 7, and the loops below chain 2-3, 3-4, 5-6 and 6-7. Each
        // segment is drawn only if both of its endpoints are present.
        if (getCoordX(coord, 1) != 0 && getCoordY(coord, 1) != 0 && getCoordX(coord, 4) != 0 && getCoordY(coord, 4) != 0) {
          canvas.drawLine(getCoordX(coord, 1), getCoordY(coord, 1), getCoordX(coord, 4), getCoordY(coord, 4), paint);
        }
        if (getCoordX(coord, 1) != 0 && getCoordY(coord, 1) != 0 && getCoordX(coord, 7) != 0 && getCoordY(coord, 7) != 0) {
          canvas.drawLine(getCoordX(coord, 1), getCoordY(coord, 1), getCoordX(coord, 7), getCoordY(coord, 7), paint);
        }
        for (int m = 2; m < 4; m++) {
          if (getCoordX(coord, m) != 0 && getCoordY(coord, m) != 0 && getCoordX(coord, m + 1) != 0 && getCoordY(coord, m + 1) != 0) {
            canvas.drawLine(getCoordX(coord, m), getCoordY(coord, m), getCoordX(coord, m + 1), getCoordY(coord, m + 1), paint);
          }
        }
        for (int m = 5; m < 7; m++) {
          if (getCoordX(coord, m) != 0 && getCoordY(coord, m) != 0 && getCoordX(coord, m + 1) != 0 && getCoordY(coord, m + 1) != 0) {
            canvas.drawLine(getCoordX(coord, m), getCoordY(coord, m), getCoordX(coord, m + 1), getCoordY(coord, m + 1), paint);
          }
        }
        // Point 1 links to points 8 and 11, and points 11 and 8 are joined. The loops then chain
        // 8-9, 9-10, 11-12 and 12-13. Indices past the list size read as 0, so those segments are
        // skipped.
        if (getCoordX(coord, 1) != 0 && getCoordY(coord, 1) != 0 && getCoordX(coord, 8) != 0 && getCoordY(coord, 8) != 0) {
          canvas.drawLine(getCoordX(coord, 1), getCoordY(coord, 1), getCoordX(coord, 8), getCoordY(coord, 8), paint);
        }
        if (getCoordX(coord, 1) != 0 && getCoordY(coord, 1) != 0 && getCoordX(coord, 11) != 0 && getCoordY(coord, 11) != 0) {
          canvas.drawLine(getCoordX(coord, 1), getCoordY(coord, 1), getCoordX(coord, 11), getCoordY(coord, 11), paint);
        }
        if (getCoordX(coord, 11) != 0 && getCoordY(coord, 11) != 0 && getCoordX(coord, 8) != 0 && getCoordY(coord, 8) != 0) {
          canvas.drawLine(getCoordX(coord, 11), getCoordY(coord, 11), getCoordX(coord, 8), getCoordY(coord, 8), paint);
        }
        for (int m = 8; m < 10; m++) {
          if (getCoordX(coord, m) != 0 && getCoordY(coord, m) != 0 && getCoordX(coord, m + 1) != 0 && getCoordY(coord, m + 1) != 0) {
            canvas.drawLine(getCoordX(coord, m), getCoordY(coord, m), getCoordX(coord, m + 1), getCoordY(coord, m + 1), paint);
          }
        }
        for (int m = 11; m < 13; m++) {
          if (getCoordX(coord, m) != 0 && getCoordY(coord, m) != 0 && getCoordX(coord, m + 1) != 0 && getCoordY(coord, m + 1) != 0) {
            canvas.drawLine(getCoordX(coord, m), getCoordY(coord, m), getCoordX(coord, m + 1), getCoordY(coord, m + 1), paint);
          }
        }
      }
      }
    } else if (mAImode == AI_BODY) {//body 检测
      if (bodyrect != null && bodyrect.size() > 0) {
        for (Rect rect : bodyrect) {
          //绘制
          float left = (rect.left * canvaswidth / mPreviewWidth);
          float top = (rect.top * canvasheight / mPreviewHeight);
          float right = (rect.right * canvaswidth / mPreviewWidth);
          float botom = (rect.bottom * canvasheight / mPreviewHeight);
          canvas.drawRect(left, top, right, botom, paint);
        }
      }
    } else if (mAImode == AI_FACE) {//face 检测
      if (facerect != null && facerect.size() > 0) {
        for (FaceInfo finfo : facerect) {
          //绘制
          float left = (finfo.rect.left * canvaswidth / mPreviewWidth);
          float top = (finfo.rect.top * canvasheight / mPreviewHeight);
          float right = (finfo.rect.right * canvaswidth / mPreviewWidth);
          float botom = (finfo.rect.bottom * canvasheight / mPreviewHeight);
          // Distance 0, 1 or 2 selects orange, green or yellow. Any other value keeps whatever
          // color the paints last had.
          if(finfo.distance == 0) {
            paint.setColor(0xFFFF7F00);
            textpaint.setColor(0xFFFF7F00);
          } else if (finfo.distance == 1) {
            paint.setColor(Color.GREEN);
            textpaint.setColor(Color.GREEN);
          } else if (finfo.distance == 2) {
            paint.setColor(Color.YELLOW);
            textpaint.setColor(Color.YELLOW);
          }
          canvas.drawRect(left, top, right, botom, paint);
          String peopleinfo="";
          // The label appears only for ages 1 to 100. Text size is set only here, so an invalid
          // age keeps the previous size.
          if(finfo.age > 0 && finfo.age <= 100) {
            peopleinfo = genders[finfo.gender]+ "," + finfo.age + getResources().getString(R.string.age);
            textpaint.setTextSize(48);
            if(finfo.metre > 0) {
              DecimalFormat df = new DecimalFormat("0.0");
              // metre is scaled by 0.1 and shown with one decimal place, so 25 becomes "2.5". The
              // longer label uses the smaller 40 size.
              peopleinfo += "," + df.format(finfo.metre*0.1f) + getResources().getString(R.string.metre);
              textpaint.setTextSize(40);
            }
          }
          // The label is drawn 15 pixels above the box, centered on it.
          canvas.drawText(peopleinfo, (left+right)/2,top-15,textpaint);
        }
      }
    } else if (mAImode == AI_HAND_ACTION) {
      if (handAction != null && handAction.size() > 0) {
        // Only the first action in the list is shown. Action 0 and out-of-range values draw
        // nothing.
        int action = handAction.get(0);
        if(action > 0 && action < hand_actions.length) {
          textpaint.setColor(Color.RED);
          textpaint.setTextSize(48);
          canvas.drawText(hand_actions[action], canvaswidth / 2, canvasheight / 2, textpaint);
        }
      }
    } else if (mAImode == AI_FACE_NAME) {//faceinfo
      if (facerect != null && facerect.size() > 0) {
        for (int i = 0; i < facerect.size(); i++) {
          FaceInfo finfo = facerect.get(i);
          //绘制
          float left = (finfo.rect.left * canvaswidth / mPreviewWidth);
          float top = (finfo.rect.top * canvasheight / mPreviewHeight);
          float right = (finfo.rect.right * canvaswidth / mPreviewWidth);
          float botom = (finfo.rect.bottom * canvasheight / mPreviewHeight);
          if(finfo.distance == 0) {
            paint.setColor(0xFFFF7F00);
            textpaint.setColor(0xFFFF7F00);
          } else if (finfo.distance == 1) {
            paint.setColor(Color.GREEN);
            textpaint.setColor(Color.GREEN);
          } else if (finfo.distance == 2) {
            paint.setColor(Color.YELLOW);
            textpaint.setColor(Color.YELLOW);
          }
          canvas.drawRect(left, top, right, botom, paint);
          String peopleinfo="";
          int id = finfo.id;
          // A name is looked up only for ids above 0. An id with no name, or an unnamed face,
          // gives an empty first line.
          if(id > 0) {
            peopleinfo = names.get(id);
          }
          if(peopleinfo == null) peopleinfo = "";
          if(finfo.age > 0 && finfo.age <= 100 ) {
            peopleinfo += "\n";
            peopleinfo += genders[finfo.gender]+ "," + finfo.age + getResources().getString(R.string.age);
            textpaint.setTextSize(48);
            if(finfo.metre > 0) {
              DecimalFormat df = new DecimalFormat("0.0");
              peopleinfo += "," + df.format(finfo.metre*0.1f) + getResources().getString(R.string.metre);
              textpaint.setTextSize(40);
            }
          }
          String[] lines = peopleinfo.split("\n");
          for (int l = 0; l < lines.length; l++) {
            canvas.drawText(lines[l], (left+right)/2, top-15 - (lines.length-1-l)*textpaint.getTextSize(), textpaint);
          }
        }
      }
    }else if(mAImode==AI_ADD_FACE){
      /**Dim the preview and leave a dashed square frame in the center for face capture*/
      int doorWidth=canvaswidth/3;
      int document_Left=doorWidth;
      int document_Right=doorWidth*2;
      int document_Top=  (canvasheight-doorWidth)/2;
      int document_Bottom=(canvasheight-doorWidth)/2+doorWidth;
      Log.e("DrawView", "saveFace draw");

      // This local paint shadows the field, so the shared paint's color and style stay unchanged.
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStrokeWidth(5);
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(0x99ffffff);
      paint.setDither(true);
      paint.setFilterBitmap(true);
      // A translucent white fill covers the whole view, then the CLEAR pass makes the square
      // transparent again.
      canvas.drawRect(0,0,canvaswidth,canvasheight,paint);
      PorterDuffXfermode xfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
      paint.setXfermode(xfermodeClear);
      canvas.drawRect(document_Left,document_Top,document_Right,document_Bottom,paint);

      // The yellow border is a dashed line, 4 pixels on and 4 off, drawn with the ADD transfer
      // mode over the cleared square.
      PorterDuffXfermode xfermodeAdd = new PorterDuffXfermode(PorterDuff.Mode.ADD);
      paint.setXfermode(xfermodeAdd);
      paint.setStrokeWidth(10);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xffffff00);
      DashPathEffect dashPathEffe = new DashPathEffect(new float[]{4,4} , 0);
      paint.setPathEffect(dashPathEffe);
      canvas.drawRect(document_Left,document_Top,document_Right,document_Bottom,paint);
    }
  }

  /**
   * The method relies on mCanvasWidth having been cached by the current onDraw. It returns 0 when
   * the index is past the list or when the scaled value exceeds the canvas width in magnitude, and
   * onDraw treats 0 as a missing point.
   */
  private float getCoordX(List<CoordInfo> coord, int index) {
    int w = coord.size();
    if (w > index) {
      float x = coord.get(index).x * mCanvasWidth / mPreviewWidth;
      if (Math.abs(x) > mCanvasWidth) {
        x = 0;
      }
      return x;
    }
    return 0;
  }

  /**
   * This mirrors getCoordX, using the heights instead.
   */
  private float getCoordY(List<CoordInfo> coord, int index) {
    int w = coord.size();
    if (w > index) {
      float y = coord.get(index).y * mCanvasHeight / mPreviewHeight;
      if (Math.abs(y) > mCanvasHeight) {
        y = 0;
      }
      return y;
    }
    return 0;
  }


  /**
   * The list replaces the current one without changing the mode, so the rectangles are drawn only
   * while the mode is AI_BODY.
   */
  public void setRect(List<Rect> rects) {
    bodyrect = rects;
    postInvalidate();
  }

  /**
   * 初始化设置AI界面宽和高
   *
   * @param w 宽
   * @param h 高
   */
  public void initDrawView(int w, int h, int mode) {
    mPreviewWidth = w;
    mPreviewHeight = h;
    if (mode == 3) {
      mAImode = AI_FACE;
    } else if (mode == 4) {
      mAImode = AI_BODY;
      paint.setColor(Color.GREEN);
    } else if (mode == 5) {
      mAImode = AI_HAND_ACTION;
    } else if (mode == 6) {
      mAImode = AI_FACE_NAME;
    } else {
      mAImode = AI_CLOSE;
    }
  }

  /**
   * Only the current mode's data is reset, and a redraw happens only if there was something to
   * remove. In add-face mode, the overlay returns to face-name mode instead.
   */
  public void clearAll() {
    if(mAImode == AI_CLOSE) {
      if (bodyrect.size() > 0 || facerect.size() > 0 || coords.size() > 0) {
        bodyrect = new ArrayList<Rect>();
        facerect = new ArrayList<FaceInfo>();
        coords = new HashMap<Integer, List<CoordInfo>>();
        postInvalidate();
      }
    }else if(mAImode == AI_BODY) {
      if (bodyrect.size() > 0) {
          bodyrect = new ArrayList<Rect>();
          postInvalidate();
      }
    } else if(mAImode == AI_FACE) {
      if (facerect.size() > 0) {
          facerect = new ArrayList<FaceInfo>();
          postInvalidate();
      }
    } else if(mAImode == AI_BODY_POINT) {
      if (coords.size() > 0) {
          coords = new HashMap<Integer, List<CoordInfo>>();
          postInvalidate();
      }
    } else if(mAImode == AI_FACE_NAME){
      if (facerect.size() > 0) {
        facerect = new ArrayList<FaceInfo>();
        postInvalidate();
      }
    } else if(mAImode == AI_ADD_FACE) {
      mAImode = AI_FACE_NAME;
      postInvalidate();
    }
  }

  /**
   * A null list is ignored, so the previous faces stay on screen.
   */
  public void setFaceInfo(List<FaceInfo> rects) {
    if (rects == null) return;
    facerect = rects;
    postInvalidate();
  }

  /**
   * No redraw is requested, so new names appear on the next frame that something else triggers.
   */
  public void setAllFaceName(Map<Integer, String> f_names) {
      if (f_names == null) return;
      names = f_names;
  }

  public void setFaceNameInfo(List<FaceInfo> rects) {
    if (rects == null) return;
    facerect = rects;
    postInvalidate();
  }

  /**
   * The mode is stored unmapped, so callers pass DrawView constants such as AI_BODY_POINT.
   */
  public void setCoord(int mode, Map<Integer, List<CoordInfo>> cds) {
    coords = cds;
     mAImode = mode;
    postInvalidate();
  }

  /**
   * Pushing an action also switches the view into hand-action mode.
   */
  public void setHandAction(List<Integer> handAction) {
    mAImode = AI_HAND_ACTION;
    this.handAction = handAction;
    postInvalidate();
  }

  /**
   * Add-face mode stays active until clearAll or another mode setter replaces it.
   */
  public void setAddFace() {
    mAImode = AI_ADD_FACE;
    postInvalidate();
  }
}
