// Stand-in for the view accessors that the Kotlin Android Extensions compiler plugin (Gradle only,
// removed in Kotlin 1.8) generates for layout pp_act_image_edit2: one property per id, a findViewById.
package kotlinx.android.synthetic.main.pp_act_image_edit2

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.R
import com.xh.photoplus.widget.CropView
import com.xh.photoplus.widget.IMGView2
import com.xh.photoplus.widget.PressEffectTextView

/**
 * Each property here calls findViewById on every access, while the Kotlin Android Extensions
 * plugin's generated code caches found views per activity in a map, so it looks each id up only
 * once.
 */
val Activity.editIMG2: IMGView2 get() = findViewById(R.id.editIMG2)
val Activity.editCrop: CropView get() = findViewById(R.id.editCrop)
val Activity.actionRv: RecyclerView get() = findViewById(R.id.actionRv)
val Activity.reOpenCameraTv: PressEffectTextView get() = findViewById(R.id.reOpenCameraTv)
val Activity.completeTv: PressEffectTextView get() = findViewById(R.id.completeTv)
val Activity.iv_exit: ImageView get() = findViewById(R.id.iv_exit)
val Activity.clipCancelIv: ImageView get() = findViewById(R.id.clipCancelIv)
val Activity.clipResetTv: TextView get() = findViewById(R.id.clipResetTv)
val Activity.clipRotateTv: TextView get() = findViewById(R.id.clipRotateTv)
val Activity.clipRecTv: TextView get() = findViewById(R.id.clipRecTv)
val Activity.clipAnyTv: TextView get() = findViewById(R.id.clipAnyTv)
val Activity.clipSureIv: ImageView get() = findViewById(R.id.clipSureIv)
val Activity.coverCancelIv: ImageView get() = findViewById(R.id.coverCancelIv)
val Activity.coverSureIv: ImageView get() = findViewById(R.id.coverSureIv)
val Activity.coverUndoTv: TextView get() = findViewById(R.id.coverUndoTv)
val Activity.progressPb: ProgressBar get() = findViewById(R.id.progressPb)
val Activity.progressRoot: LinearLayout get() = findViewById(R.id.progressRoot)
val Activity.editTopRootVa: ViewAnimator get() = findViewById(R.id.editTopRootVa)
val Activity.editBottomRootVa: ViewAnimator get() = findViewById(R.id.editBottomRootVa)
