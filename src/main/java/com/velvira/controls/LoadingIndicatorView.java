/*
 * Twelve-dot spinner. init builds the dots, sizes them, centres them and adds them. It then
 * rotates dot i by 30·i degrees so they form a ring. start() runs tick() every 50 ms through a
 * Handler, and each tick dims all dots to 0.5 before lighting a leading dot and its three
 * predecessors. stop() clears running, hides the view and removes the queued tick.
 */
package com.velvira.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LoadingIndicatorView extends RelativeLayout {

  /**
   * Handler() binds to the looper of the thread constructing the view, so ticks run on that
   * thread.
   */
  private final Handler handler = new Handler();
  public float diameter;
  public ArrayList<DotView> dots;
  private Context context;
  private int dotCount;
  private int frame;
  private boolean running;
  private Runnable tick;

  public LoadingIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  // Indices of the leading dot and its three trailing dots, brightest first.
  private int[] buildFrameOrder(int frame) {
    int[] step;
    if (frame == 0) {
      step = addToArray(0, 11, 10, 9);
    } else if (frame == 1) {
      step = addToArray(1, 0, 11, 10);
    } else if (frame == 2) {
      step = addToArray(2, 1, 0, 11);
    } else if (frame == 3) {
      step = addToArray(3, 2, 1, 0);
    } else if (frame == 4) {
      step = addToArray(4, 3, 2, 1);
    } else if (frame == 5) {
      step = addToArray(5, 4, 3, 2);
    } else if (frame == 6) {
      step = addToArray(6, 5, 4, 3);
    } else if (frame == 7) {
      step = addToArray(7, 6, 5, 4);
    } else if (frame == 8) {
      step = addToArray(8, 7, 6, 5);
    } else if (frame == 9) {
      step = addToArray(9, 8, 7, 6);
    } else if (frame == 10) {
      step = addToArray(10, 9, 8, 7);
    } else {
      // Frame 11, and any value outside 0–10, gets the last pattern.
      step = addToArray(11, 10, 9, 8);
    }
    return step;
  }

  private void applyFrameAlpha(int[] posArray) {
    float alpha = 1;
    for (int i = 0; i < posArray.length; i++) {
      int pos = posArray[i];
      dots.get(pos).setAlpha(alpha);
      // Alphas run 1, 0.875, 0.75, 0.625, fading the trail behind the leader.
      alpha -= 0.125f;
    }
    this.invalidate();
  }

  private int[] addToArray(int a, int a1, int a2, int a3) {
    return new int[] { a, a1, a2, a3 };
  }

  private void init(Context context) {
    this.context = context;
    this.diameter = 70;
    this.dotCount = 12;
    // Must come first: the three calls after it all read the dots list.
    createDots();
    layoutDots();
    addDots();
    staggerRotations();
  }

  private void tick() {
    if (!running) {
      return;
    }
    preTick();
    animationSteps();
    // Reposts itself; stop() removes the queued tick and clears running.
    handler.postDelayed(tick, 50);
  }

  private void preTick() {
    for (int i = 0; i < dots.size(); i++) {
      dots.get(i).setAlpha(0.5f);
    }
  }

  private void rotateDot(DotView view, float x) {
    // With diameter 70 the pivot is (7, 70), which is the horizontal centre of a 14-wide dot, 70
    // px below its top. All centred dots therefore swing around one shared point.
    RotateAnimation anim = new RotateAnimation(0, x, diameter / 10, diameter);
    // Zero duration with fill-after holds the end angle as a static offset, not motion.
    anim.setDuration(0);
    anim.setFillAfter(true);
    view.setAnimation(anim);
    anim.start();
  }

  private void animationSteps() {
    int[] order = buildFrameOrder(frame);
    applyFrameAlpha(order);
    increaseFrame();
  }

  private void increaseFrame() {
    if (running) {
      frame++;
      // Wraps 11 back to 0 so the leader cycles through all twelve dots.
      if (frame > 11) {
        frame = 0;
      }
    }
  }

  public void addDots() {
    for (int i = 0; i < dotCount; i++) {
      this.addView(dots.get(i));
    }
  }

  public void layoutDots() {
    for (int i = 0; i < dotCount; i++) {
      final DotView view = dots.get(i);
      view.setId(View.generateViewId());
      LayoutParams params =
          new LayoutParams((int)(diameter / 5), (int)(diameter / 2));
      params.addRule(RelativeLayout.CENTER_IN_PARENT);

      view.setLayoutParams(params);
    }
  }

  public void createDots() {
    this.dots = new ArrayList<DotView>();
    for (int i = 0; i < dotCount; i++) {

      // Corner radius 7 is half the 14-px width, so the dot's ends are fully rounded.
      DotView dot = new DotView(this.context, diameter / 10);
      dots.add(dot);
    }
  }

  public void staggerRotations() {
    int rotation = 0;
    for (int i = 0; i < dots.size(); i++) {
      rotateDot(dots.get(i), rotation);
      rotation += 30;
    }
  }

  public void start() {
    setAlpha(1);
    running = true;
    // stop() removes the queued tick by this reference, so it must not be replaced while posted.
    tick = new Runnable() {
      @Override
      public void run() {
        tick();
      }
    };
    // The first frame draws immediately, and later ones follow every 50 ms.
    tick();
  }

  public void stop() {
    running = false;
    setAlpha(0);
    this.invalidate();
    // removeCallbacks must run before tick is nulled, or the queued runnable cannot be matched.
    handler.removeCallbacks(tick);
    tick = null;
  }
}
