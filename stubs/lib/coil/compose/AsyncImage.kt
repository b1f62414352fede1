// Stand-in for Coil's coil.compose.AsyncImage (io.coil-kt:coil-compose, an Android library): loads the
// image URL through the app's OkHttp client, decodes it with Skia and draws it with the given
// alignment and scale; nothing is drawn while it loads or when it fails.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.ixlato.valflix.core.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val image by produceState<ImageBitmap?>(null, model) {
        value = withContext(Dispatchers.IO) { runCatching { load(model.toString()) }.getOrNull() }
    }
    val loaded = image
    if (loaded != null) Image(loaded, contentDescription, modifier, alignment, contentScale)
    else Box(modifier)
}

private fun load(url: String): ImageBitmap? =
    Http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        val bytes = response.body?.bytes()
        if (!response.isSuccessful || bytes == null) null
        else org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }
