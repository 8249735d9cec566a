/*
 * Shows a full-screen camera viewfinder in a Dialog and hands back one captured photo through the
 * option callbacks. open() reads the screen size, stacks a PreviewView under overlay controls in a
 * FrameLayout, shows the dialog and requests the CameraX provider asynchronously. bind() attaches
 * the preview and an ImageCapture to the process lifecycle for the chosen lens, and rebinds on
 * each facing switch. Taps carry string tags (cancel, torch, facing, shutter) into onTap; a shot
 * runs fireShot, then onImage decodes, rotates and writes the JPEG, closes and calls success. The
 * one-way closed flag means at most one of success or fail is ever delivered.
 */
package uts.sdk.modules.aiceLidar

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.plus
import io.dcloud.uts.substring

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.UUID

/**
 * PlainCamAndroid — 极简 CameraX 拍照取景
 *
 * 后置 / 前置相机切换、补光开关、拍照取图（JPEG + 实图宽高）、叠加层（轮廓引导图 /
 * 侧脸提示 / 标记图 / 底部操作按钮）。
 *
 * 实现：全屏 Dialog 装一个 FrameLayout：底层 PreviewView 取景 + 上层一组覆盖控件
 * （点击层 + 快门圆钮）。CameraX ProcessCameraProvider + ImageCapture 拍照
 * （in-memory JPEG → 写文件 → 回调）。
 *
 * 回调：success({photo, photoWidth, photoHeight, facing, tackSideFace, tackOldFace})、
 * fail({code, message})（-4 相机打开失败，-9 用户取消）。
 */
open class PlainCamAndroid {
  open lateinit var opts: PlainCameraOptions
  /**
   * Resolved at construction; the !! throws if no uni activity is available.
   */
  open var act: Activity = UTSAndroid.getUniActivity()!!
  open var dialog: Dialog? = null
  open var root: FrameLayout? = null
  open var previewView: PreviewView? = null
  open var provider: ProcessCameraProvider? = null
  open var camera: Camera? = null
  open var imageCapture: ImageCapture? = null
  /**
   * Screen density used by d(); it stays 1.0 until open() runs, so any layout built earlier would
   * use raw pixels.
   */
  open var den: Double = 1.0
  /**
   * W and H are the screen size in pixels from open(); every overlay position is computed from
   * them.
   */
  open var W = 0.0
  open var H = 0.0
  open var useFront = false     // true = 前置（默认后置主相机）
  open var torchOn = false
  /**
   * Set by fireShot and cleared only by onCaptureError, so repeated shutter taps are ignored while
   * a capture is pending.
   */
  open var capturing = false
  open var sideOn = false
  open var oldOn = false
  open var shutter: TextView? = null
  open var torchBtn: TextView? = null
  /**
   * One-way flag set by close(); it gates onShutter, onImage and failClose.
   */
  open var closed = false

  /**
   * Only the exact string "front" selects the front lens; any other facing value, or null, gives
   * the rear lens. Null init flags become false.
   */
  constructor(opts: PlainCameraOptions) {
    this.opts = opts
    this.useFront = opts.facing == "front"
    this.sideOn = opts.initSideFace == true
    this.oldOn = opts.initOldFace == true
  }

  /**
   * Converts dp to pixels, e.g. d(8.0) at density 2.75 gives 22.0.
   */
  open fun d(v: Double): Double = v * den

  /**
   * Places a child absolutely inside the FrameLayout through its margins; toInt truncates, so 22.9
   * becomes 22.
   */
  open fun lp(x: Double, y: Double, w: Double, h: Double): FrameLayout.LayoutParams {
    val p = FrameLayout.LayoutParams(w.toInt(), h.toInt())
    p.leftMargin = x.toInt()
    p.topMargin = y.toInt()
    return p
  }

  /** 从 asset 包 / 文件路径加载 Bitmap（不做缩放——按控件再绘） */
  open fun loadBitmap(path: String): Bitmap? {
    val p = if (path.startsWith("file://")) path.substring(7) else path
    val at = p.indexOf("android_asset/")
    try {
      if (at >= 0) {
        val name = p.substring(at + 14)
        val ins: InputStream = act.getAssets().open(name)
        val bmp = BitmapFactory.decodeStream(ins)
        ins.close()
        return bmp
      }
      // Any other path is decoded from disk; a file that cannot be decoded yields null.
      return BitmapFactory.decodeFile(p)
    } catch (e: Throwable) {
      console.log("[PLAINCAM-A] loadBitmap fail " + path + " : " + e)
    }
    return null
  }

  open fun mkText(text: String, color: Int, sizeSp: Double): TextView {
    val t = TextView(act)
    t.setText(text)
    t.setTextColor(color)
    t.setTextSize(sizeSp.toFloat())
    return t
  }

  /** 控件按钮（圆角底 + 文字 + 点击） */
  open fun mkBtn(text: String, tag: String, x: Double, y: Double, w: Double, h: Double, bg: Int): TextView {
    val t = mkText(text, Color.WHITE, 17.0)
    t.setGravity(Gravity.CENTER)
    val gd = GradientDrawable()
    gd.setColor(bg)
    gd.setCornerRadius(d(8.0).toFloat())
    t.setBackground(gd)
    t.setOnClickListener(PlainCamClick(this, tag))
    // Adds straight into root, so this may only be called after open() has assigned root.
    root!!.addView(t, lp(x, y, w, h))
    return t
  }

  open fun open() {
    val dm = act.getResources().getDisplayMetrics()
    den = dm.density.toDouble()
    W = dm.widthPixels.toDouble()
    H = dm.heightPixels.toDouble()
    console.log("[PLAINCAM-A] open W=" + W + " H=" + H + " den=" + den)
    val ctx: Context = act

    val rt = FrameLayout(ctx)
    rt.setBackgroundColor(Color.BLACK)
    // root must be set before the overlay is built, because buildOverlay dereferences it with !!.
    root = rt

    // 底层：CameraX PreviewView
    val pv = PreviewView(ctx)
    // FILL_CENTER crops the camera stream to fill the whole screen.
    pv.setScaleType(PreviewView.ScaleType.FILL_CENTER)
    rt.addView(pv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    previewView = pv

    // 叠加层（失败只记日志，不影响取景）
    PlainCamOverlay(this).run()

    val d = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    d.setContentView(rt)
    d.setCancelable(true)
    // Back-press cancels the dialog and goes to PlainCamCancel.
    d.setOnCancelListener(PlainCamCancel(this))
    d.show()
    dialog = d

    // 绑定 CameraX（异步）
    val future = ProcessCameraProvider.getInstance(ctx)
    // The readiness listener runs on the main-thread executor, so UI work it triggers stays on the
    // UI thread.
    future.addListener(PlainCamProviderReady(this, future), ContextCompat.getMainExecutor(ctx))
  }

  /** 叠加层：轮廓引导图 / 侧脸提示 / 标记图 / 点击层 / 底部操作按钮 */
  open fun buildOverlay() {
    val ctx: Context = act
    val rt = root!!

    // 轮廓引导图（屏中心，按原图比例放进 0.9 屏高的方框）
    val guide = opts.guideImagePath
    if (guide != null && guide != "") {
      val bmp = loadBitmap(guide)
      if (bmp != null) {
        // Fits the bitmap into a square of 0.9·H keeping its aspect ratio: with H=2400, W=1080, a
        // 600×1200 bitmap becomes 1080×2160 placed at (0, 120).
        val boxS = H * 0.90
        val bw = bmp.getWidth().toDouble()
        val bh = bmp.getHeight().toDouble()
        var gw = boxS
        var gh = boxS
        // A zero-sized bitmap keeps the full square box.
        if (bw > 0 && bh > 0) {
          if (bw >= bh) {
            gw = boxS
            gh = boxS * (bh / bw)
          } else {
            gh = boxS
            gw = boxS * (bw / bh)
          }
        }
        val iv = ImageView(ctx)
        iv.setImageBitmap(bmp)
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER)
        iv.setAlpha(0.55f)    // 半透明透出相机画面
        rt.addView(iv, lp((W - gw) / 2.0, (H - gh) / 2.0, gw, gh))
      }
    }

    // 侧脸模式：镜腿 / 镜架提示 + 标记图；否则左右两个标记图
    val sideMode = opts.sideMode == true
    val markIcon = opts.markImagePath
    if (sideMode) {
      // The temple label starts at 0.15·W, 8dp below 0.3·H.
      rt.addView(mkText(opts.txtTemple ?: "镜腿", Color.RED, 16.0), lp((W - W * 0.7) / 2.0, H * 0.3 + d(8.0), d(220.0), d(24.0)))
      // ox is 3dp left of 0.7·W; oy..oy+oh is the middle half of the screen height.
      val ox = W - W * 0.3 - d(3.0)
      val oy = H * 0.25
      val oh = H * 0.5
      // 侧脸标记图：按 525/804 比例 + 小角度旋转
      if (markIcon != null && markIcon != "") {
        val templeBmp = loadBitmap(markIcon)
        if (templeBmp != null) {
          val iconSide = H * 0.4 - d(50.0)
          // The width keeps a 525:804 ratio to the height; with H=2400 and density 3, iconSide =
          // 960−150 = 810 and iw ≈ 528.9.
          val iw = 525.0 * iconSide / 804.0
          val iv = ImageView(ctx)
          iv.setImageBitmap(templeBmp)
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER)
          iv.setRotation(7f)
          rt.addView(iv, lp(ox - d(90.0), oy + d(8.0), iw, iconSide))
        }
      }
      // The frame label sits 24dp above the bottom of the middle band, at 0.75·H − 24dp.
      rt.addView(mkText(opts.txtFrame ?: "镜架", Color.RED, 16.0), lp(ox + d(8.0), oy + oh - d(24.0), d(220.0), d(24.0)))
    } else if (markIcon != null && markIcon != "") {
      // 非侧脸：左右两个标记图
      val bmp = loadBitmap(markIcon)
      if (bmp != null) {
        // Two 40dp icons at 16% and 84% across a centred 0.7·W box, centred vertically on 0.3·H;
        // with W=1080 and density 3, their x positions are about 283 and 677.
        val boxS = W * 0.7
        val lx = (W - boxS) / 2.0
        val oy = H * 0.3
        val iv1 = ImageView(ctx)
        iv1.setImageBitmap(bmp)
        rt.addView(iv1, lp(lx + boxS * 0.16, oy - d(20.0), d(40.0), d(40.0)))
        val iv2 = ImageView(ctx)
        iv2.setImageBitmap(bmp)
        rt.addView(iv2, lp(lx + boxS * 0.84 - d(40.0), oy - d(20.0), d(40.0), d(40.0)))
      }
    }

    // 手势层：画面区（顶部）点击 = 拍照（底部 banner 区不拦点击）
    val bannerH = d(150.0)
    val gestureView = View(ctx)
    gestureView.setOnClickListener(PlainCamClick(this, "shutter"))
    // Covers everything above the bottom 150dp. Views added later sit on top of it in the
    // FrameLayout and receive their own taps first.
    rt.addView(gestureView, lp(0.0, 0.0, W, H - bannerH))

    // 底部正中：快门圆钮
    val cx = d(20.0)
    val btnOuter = d(76.0)
    // Empty 1sp text, so only the oval background shows.
    val sh = mkText("", Color.WHITE, 1.0)  // 空白按钮基体（纯色圆由 gradient 画）
    val shGd = GradientDrawable()
    shGd.setShape(GradientDrawable.OVAL)
    shGd.setColor(Color.WHITE)
    sh.setBackground(shGd)
    sh.setOnClickListener(PlainCamClick(this, "shutter"))
    // Horizontally centred; its bottom edge is 44dp above the screen bottom.
    rt.addView(sh, lp((W - btnOuter) / 2.0, H - btnOuter - d(44.0), btnOuter, btnOuter))
    shutter = sh

    // 返回键（左上）
    mkBtn(opts.txtBack ?: "返回", "cancel", cx, d(44.0), d(90.0), d(40.0), Color.parseColor("#66000000"))
    if (opts.showTorch == true) {
      val tb = mkBtn(opts.txtTorch ?: "补光", "torch", W - d(210.0), H - d(176.0), d(180.0), d(56.0), Color.parseColor("#66000000"))
      // Stays GONE until refreshTorchBtn finds a flash unit on the rear lens.
      tb.setVisibility(View.GONE)    // 后置默认关补光（前置恒隐藏），由 refreshTorchBtn 控显隐
      torchBtn = tb
    }
    // 切换前/后置（右下，蓝底）
    mkBtn(opts.txtSwitch ?: "切换前/后置", "facing", W - d(210.0), H - d(108.0), d(180.0), d(56.0), Color.parseColor("#FF007AFF"))
    // Both switch rows, at H−150dp and H−102dp, lie inside the bottom banner that the tap layer
    // leaves uncovered. Each starts from the current sideOn or oldOn value.
    if (opts.showModeSwitch == true) {
      // 拍侧脸 / 拍旧镜 开关（原生 Switch）
      val lb1 = mkText(opts.txtSide ?: "拍侧脸", Color.WHITE, 16.0)
      lb1.setGravity(Gravity.CENTER_VERTICAL)
      rt.addView(lb1, lp(d(20.0), H - d(150.0), d(90.0), d(31.0)))
      val swSide = Switch(ctx)
      swSide.setChecked(sideOn)
      swSide.setOnCheckedChangeListener(PlainCamCheck(this, "side"))
      rt.addView(swSide, lp(d(116.0), H - d(150.0), d(70.0), d(31.0)))
      val lb2 = mkText(opts.txtOld ?: "拍旧镜", Color.WHITE, 16.0)
      lb2.setGravity(Gravity.CENTER_VERTICAL)
      rt.addView(lb2, lp(d(20.0), H - d(102.0), d(90.0), d(31.0)))
      val swOld = Switch(ctx)
      swOld.setChecked(oldOn)
      swOld.setOnCheckedChangeListener(PlainCamCheck(this, "old"))
      rt.addView(swOld, lp(d(116.0), H - d(102.0), d(70.0), d(31.0)))
    }
  }

  /** CameraProvider 就绪 → 绑定相机 */
  open fun bind() {
    val provider = this.provider
    val pv = this.previewView
    // Does nothing until both the provider and the preview view have been set.
    if (provider == null || pv == null) return
    // Releases the previous lens's use cases so a facing switch can bind the other camera.
    provider.unbindAll()
    val preview = Preview.Builder().build()
    preview.setSurfaceProvider(pv.getSurfaceProvider())
    // 目标分辨率 1920x1080 + 低延迟抓拍
    val ic = ImageCapture.Builder()
      .setTargetResolution(Size(1920, 1080))
      .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
      .build()
    // A new ImageCapture is created on every bind and replaces the old one.
    this.imageCapture = ic
    val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    try {
      // Bound to the app-process lifecycle rather than the activity, so the camera stays bound
      // until close() calls unbindAll.
      camera = provider.bindToLifecycle(ProcessLifecycleOwner.get(), selector, preview, ic)
    } catch (e: Throwable) {
      console.log("[PLAINCAM-A] bind fail front=" + (if (useFront) "1" else "0"))
      failClose(-4, "相机打开失败")
      return
    }
    // 前置预览 X 轴镜像
    pv.setScaleX(if (useFront) -1f else 1f)
    val cam = this.camera
    if (cam != null) {
      // The torch belongs to the bound camera, so its state is re-applied after a rebind to the
      // rear lens.
      if (torchOn && useFront.not()) cam.getCameraControl().enableTorch(true)
      refreshTorchBtn()
    }
    console.log("[PLAINCAM-A] bound front=" + (if (useFront) "1" else "0"))
  }

  /**
   * A no-op when the torch button was never created (showTorch not true) or no camera is bound
   * yet. The button shows only for a rear lens with a flash unit, yellow with black text while the
   * torch is on.
   */
  open fun refreshTorchBtn() {
    val tb = torchBtn ?: return
    val cam = camera ?: return
    val hasFlash = cam.getCameraInfo().hasFlashUnit() && useFront.not()
    tb.setVisibility(if (hasFlash) View.VISIBLE else View.GONE)
    val gd = GradientDrawable()
    gd.setColor(if (torchOn) Color.parseColor("#FFFFCC00") else Color.parseColor("#66000000"))
    gd.setCornerRadius(d(8.0).toFloat())
    tb.setBackground(gd)
    tb.setTextColor(if (torchOn) Color.BLACK else Color.WHITE)
  }

  /** 按钮 / 取景点击统一入口 */
  open fun onTap(tag: String) {
    // Unknown tags are ignored.
    when (tag) {
      "cancel" -> onCancel()
      "torch" -> toggleTorch()
      "facing" -> toggleFacing()
      "shutter" -> onShutter()
    }
  }

  open fun toggleTorch() {
    val cam = camera ?: return
    // Front lens: the tap is ignored and the torch state is left unchanged.
    if (useFront) return    // 前置无补光（恒隐藏）
    torchOn = !torchOn
    cam.getCameraControl().enableTorch(torchOn)
    refreshTorchBtn()
  }

  open fun toggleFacing() {
    useFront = !useFront
    // The torch is cleared when switching to the front lens, so the next rear bind starts with it
    // off.
    if (useFront && torchOn) torchOn = false
    bind()
  }

  open fun onShutter() {
    // Blocks double shots and any shot after the dialog has closed.
    if (capturing || closed) return
    PlainCamFocusDone(this, "shutter").run()
  }

  /** 按给定原因拍摄（in-memory JPEG） */
  open fun fireShot(why: String) {
    // A no-op until bind has created an ImageCapture.
    val ic = imageCapture ?: return
    capturing = true
    shutter?.setAlpha(0.5f)
    console.log("[PLAINCAM-A] shot " + why)
    ic.takePicture(ContextCompat.getMainExecutor(act), PlainCamCaptured(this))
  }

  /** 抓拍成功回调（in-memory JPEG → 写文件 → 回填） */
  open fun onImage(image: ImageProxy) {
    // Cancelled while the capture was in flight: failClose has already answered.
    if (closed) return
    // For in-memory JPEG capture, plane 0 holds the whole compressed image.
    val buf: ByteBuffer = image.getPlanes()[0].getBuffer()
    val bytes = ByteArray(buf.remaining())
    buf.get(bytes)
    var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    // A decode failure resets the shutter so the user can try again; the dialog stays open.
    if (bmp == null) {
      onCaptureError("decode fail")
      return
    }
    // 按 imageInfo 旋转角度转正
    val rot = image.getImageInfo().getRotationDegrees()
    // Rotates the pixels upright, e.g. a 1920×1080 frame at 90° becomes 1080×1920, so the reported
    // width and height are post-rotation.
    if (rot != 0) {
      val m = Matrix()
      m.postRotate(rot.toFloat())
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
    }
    // 写 saveDir（缺省为 cache 目录），返回 file:// 路径
    var dir = opts.saveDir ?: ""
    if (dir.startsWith("file://")) dir = dir.substring(7)
    if (dir == "") dir = act.getCacheDir().getAbsolutePath()
    if (dir.endsWith("/") == false) dir += "/"
    // A random UUID keeps each shot in its own file.
    val path = dir + "_photo_" + UUID.randomUUID().toString() + ".jpg"
    try {
      val f = File(path)
      val pf = f.getParentFile()
      // Creates missing parent folders; if the file still cannot be opened, the exception is
      // caught below.
      if (pf != null && pf.exists() == false) pf.mkdirs()
      val fos = FileOutputStream(f)
      try {
        bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos)
        fos.flush()
      } finally {
        fos.close()
      }
    } catch (e: Throwable) {
      // Write errors reset the shutter but keep the camera open.
      onCaptureError("write fail " + path)
      return
    }
    val pw = bmp.getWidth()
    val ph = bmp.getHeight()
    console.log("[PLAINCAM-A] photo " + pw + "x" + ph + " rot=" + rot + " -> " + path)
    // Closing before calling success sets closed, so a later cancel or failure cannot also report
    // fail.
    close()
    opts.success?.invoke(_uO(
      "photo" to ("file://" + path),
      "photoWidth" to pw,
      "photoHeight" to ph,
      "facing" to (if (useFront) "front" else "rear"),
      "tackSideFace" to sideOn,
      "tackOldFace" to oldOn
    ))
  }

  open fun onCaptureError(msg: String) {
    console.log("[PLAINCAM-A] capture error " + msg)
    capturing = false
    shutter?.setAlpha(1.0f)
  }

  /**
   * Idempotent. Each step has its own try so one failure does not skip the rest; the torch is
   * switched off before the use cases are unbound. No callback is fired here.
   */
  open fun close() {
    if (closed) return
    closed = true
    try {
      val cam = camera
      if (cam != null && torchOn) cam.getCameraControl().enableTorch(false)
    } catch (e: Throwable) { /* ignore */ }
    try {
      provider?.unbindAll()
    } catch (e: Throwable) { /* ignore */ }
    try {
      dialog?.dismiss()
    } catch (e: Throwable) { /* ignore */ }
  }

  open fun failClose(code: Number, msg: String) {
    // Suppresses a fail after success or a second fail, because close() or an earlier failClose
    // has already set closed.
    if (closed) return
    close()
    opts.fail?.invoke(_uO("code" to code, "message" to msg))
  }

  open fun onCancel() {
    // Code −9 signals a user cancel, from the back button or back-press.
    failClose(-9, "用户取消")
  }
}
