/*
 * Collects ready-made composable lambdas that render sample screens of the app's UI helpers for
 * previewing. Each member is a value of type @Composable () -> Unit, so it is passed around or
 * invoked rather than called as a function. They cover icons, a column of text styles and
 * controls, an error state and an alert dialog. Every callback argument is an empty lambda, so the
 * samples react to no input.
 */
package app.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sk.zse.drive.R

object ComposableSamples {

    /**
     * All three icon samples draw the same back-arrow drawable.
     */
    val iconPreview: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_arrow_back_black_24dp),
            ""
        )
    }

    val backIconPreview: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_arrow_back_black_24dp),
            ""
        )
    }

    val arrowIconPreview: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_arrow_back_black_24dp),
            ""
        )
    }

    /**
     * Stacks one sample of each text helper and control with 8 dp between them, each labelled with
     * the style name it stands in for.
     */
    val componentsPreview: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            headingText("Headline1")

            sectionHeading("Headline2")

            titleText("Headline3")

            subtitleText("Headline4")

            labelText("Headline5")

            paragraphText(text = "Headline6")

            captionWithModifier(Modifier, "Headline7")

            styledText(
                Modifier,
                "Body L",
                fontWeight = FontWeight.Normal
            )

            captionText("Body M", fontWeight = FontWeight.Normal)

            smallText("Body S", fontWeight = FontWeight.Normal)

            tinyText("Body XS", fontWeight = FontWeight.Normal)

            LoadingIndicator()

            // These two ActionButton calls differ only in the third, boolean argument, so both
            // states it selects appear side by side.
            ActionButton(
                Modifier,
                {},
                false,
                "Button Text"
            )

            ActionButton(
                Modifier,
                {},
                true,
                "Button Text"
            )

            OutlinedActionButton(
                Modifier,
                {},
                "Button Text"
            )

            TextActionButton(
                Modifier,
                {},
                "Button Text"
            )

            // Two top bars with different titles show the bar repeated with a back callback that
            // does nothing.
            showTopBar("Toolbar", {})

            showTopBar("Toolbar2", {})
        }
    }

    /**
     * The two empty lambdas fill both callback slots, so neither action does anything in the
     * preview.
     */
    val errorStatePreview: @Composable () -> Unit = {
        showErrorState(
            "Error",
            "Error error",
            {},
            {}
        )
    }

    /**
     * Places the dialog inside a full-width dark-gray column, which acts as a backdrop behind it.
     */
    val paymentSuccessPreview: @Composable () -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.DarkGray)
        ) {

            showAlertDialog(
                "Nadpis",
                "Thank you, your payment was successfull.",
                {},
                {}
            )
        }
    }
}
