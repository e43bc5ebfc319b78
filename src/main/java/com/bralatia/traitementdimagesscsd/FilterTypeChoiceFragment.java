/*
 * Shows a dialog listing filter categories and, once one is picked, changes which processing
 * buttons of the host activity are visible. onAttach fetches those buttons from the activity's
 * layout, and the click handler built in onCreateDialog hides groups through the two erase helpers
 * before revealing the chosen group. Every button must have been found in onAttach before a choice
 * is made, since the handler and helpers call setVisibility on each of them directly.
 */
package com.bralatia.traitementdimagesscsd;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

/**
 * Classe représentant une fenêtre contextuelle permettant de choisir le type de traitement à appliquer sur une image
 */

public class FilterTypeChoiceFragment extends AppCompatDialogFragment {
    /**
     * The buttons fall into three groups, tone (brightness, contrast, saturation, dynamic), colour
     * (monochrome to negative) and convolution (blur to cartoon), and a choice shows one group at
     * a time.
     */
    private Button dynamicButton, contrastButton, brightnessButton, saturationButton;
    private Button monochromeButton, colorizationButton, sepiaButton, teinteButton, redButton, greenButton,
            blueButton,negativeButton;
    private Button blurrButton, gBlurButton,laplacienButton,sobelButton,penDrawButton,cartoonButton;

    /**
     * Buttons are looked up in the activity's view hierarchy rather than the dialog's;
     * findViewById gives null for any id absent from the current layout.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no activity the lookups are skipped and every button field stays null.
        if(getActivity() == null) {
            return;
        }
        brightnessButton = getActivity().findViewById(R.id.brightnessButton);
        contrastButton = getActivity().findViewById(R.id.contrastButton);
        colorizationButton = getActivity().findViewById(R.id.colorizationButton);
        monochromeButton = getActivity().findViewById(R.id.monochromeButton);
        sepiaButton = getActivity().findViewById(R.id.sepiaButton);
        blurrButton = getActivity().findViewById(R.id.blurrButton);
        gBlurButton = getActivity().findViewById(R.id.gBlurButton);
        laplacienButton = getActivity().findViewById(R.id.laplacienButton);
        redButton = getActivity().findViewById(R.id.redButton);
        greenButton = getActivity().findViewById(R.id.greenButton);
        blueButton = getActivity().findViewById(R.id.blueButton);
        sobelButton = getActivity().findViewById(R.id.sobelButton);
        teinteButton = getActivity().findViewById(R.id.teinteButton);
        dynamicButton = getActivity().findViewById(R.id.dynamicButton);
        penDrawButton = getActivity().findViewById(R.id.pendrawButton);
        cartoonButton = getActivity().findViewById(R.id.cartoonButton);
        negativeButton = getActivity().findViewById(R.id.negativeButton);
        saturationButton = getActivity().findViewById(R.id.saturationButton);
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState){
        // Items come from the R.array.filterTypes resource and which is their position in that
        // array, so the case numbers have to follow the array's order.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.filter)
                .setItems(R.array.filterTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which){
                            // Position 0 hides the tone, colour and convolution buttons, then
                            // shows the eight colour buttons.
                            case 0:
                                eraseContrastButtons();
                                eraseColorButtons();
                                monochromeButton.setVisibility(View.VISIBLE);
                                colorizationButton.setVisibility(View.VISIBLE);
                                sepiaButton.setVisibility(View.VISIBLE);
                                teinteButton.setVisibility(View.VISIBLE);
                                redButton.setVisibility(View.VISIBLE);
                                greenButton.setVisibility(View.VISIBLE);
                                blueButton.setVisibility(View.VISIBLE);
                                negativeButton.setVisibility(View.VISIBLE);
                                break;
                            // Position 1 calls only eraseColorButtons, which also hides the
                            // convolution group; all four tone buttons are made visible just
                            // after, so hiding them first would change nothing.
                            case 1:
                                eraseColorButtons();
                                brightnessButton.setVisibility(View.VISIBLE);
                                contrastButton.setVisibility(View.VISIBLE);
                                saturationButton.setVisibility(View.VISIBLE);
                                dynamicButton.setVisibility(View.VISIBLE);
                                break;
                            // Hiding has to come first: eraseColorButtons also hides these six
                            // convolution buttons, so calling it afterwards would undo this case.
                            case 2:
                                eraseContrastButtons();
                                eraseColorButtons();
                                blurrButton.setVisibility(View.VISIBLE);
                                gBlurButton.setVisibility(View.VISIBLE);
                                laplacienButton.setVisibility(View.VISIBLE);
                                sobelButton.setVisibility(View.VISIBLE);
                                penDrawButton.setVisibility(View.VISIBLE);
                                cartoonButton.setVisibility(View.VISIBLE);
                                break;
                            // Any other position leaves every button as it was.
                            default:
                                break;
                        }
                    }
                });
        // An AlertDialog built with setItems closes when an item is tapped, after the listener has
        // run.
        return builder.create();
    }

    /**
     * Cache les boutons de fonctions de contrastes / teinte et saturation
     */
    private void eraseContrastButtons(){
        // GONE rather than INVISIBLE, so hidden buttons give up their space in the layout to the
        // visible ones.
        brightnessButton.setVisibility(View.GONE);
        contrastButton.setVisibility(View.GONE);
        dynamicButton.setVisibility(View.GONE);
        saturationButton.setVisibility(View.GONE);
    }

    /**
     * Cache les boutons de fonctions de colorisation et de convolution d'image
     */
    private void eraseColorButtons(){
        // Clears both the colour and the convolution groups, which is why every case of the click
        // handler calls it, whichever group it then shows.
        monochromeButton.setVisibility(View.GONE);
        colorizationButton.setVisibility(View.GONE);
        sepiaButton.setVisibility(View.GONE);
        teinteButton.setVisibility(View.GONE);
        redButton.setVisibility(View.GONE);
        greenButton.setVisibility(View.GONE);
        blueButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        blurrButton.setVisibility(View.GONE);
        gBlurButton.setVisibility(View.GONE);
        laplacienButton.setVisibility(View.GONE);
        sobelButton.setVisibility(View.GONE);
        penDrawButton.setVisibility(View.GONE);
        cartoonButton.setVisibility(View.GONE);
    }
}
