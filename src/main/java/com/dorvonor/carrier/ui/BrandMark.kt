/*
 * Draws the app's brand mark image and a heavy heading text with Compose, so both look the same
 * wherever they are used.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.R

@Composable
fun CarrierMark(
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // With a null contentDescription, accessibility services skip the image as decorative, and Fit
    // scales the drawable to fit inside the square without cropping.
    Image(
        painter = painterResource(id = R.drawable.ic_brand_mark),
        contentDescription = null,
        modifier = modifier.then(Modifier.size(size)),
        contentScale = ContentScale.Fit,
    )
}

/** The large title under CarrierMark on the first screens. */
@Composable
fun CarrierHeading(text: String) {
    // The Black weight overrides the weight set by the headlineMedium style.
    Text(text, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
}
