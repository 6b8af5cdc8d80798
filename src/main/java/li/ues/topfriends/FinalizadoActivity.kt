package li.ues.topfriends

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView

/**
 * Shows the image that FinalizarActivity wrote; the extra "bitmap" holds its path.
 */
class FinalizadoActivity : GenericActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finalizado)
        findViewById<ImageView>(R.id.image).setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("bitmap")))
    }
}
