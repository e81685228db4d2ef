/*
 * Tracks which chord button is highlighted and whether a chord is locked through a padlock toggle.
 * setButtonList must run first, because the other methods, apart from the constructor and the two
 * simple accessors, read the list or padlock it stores. Automatic selection repaints every button
 * in setSelected and records the highlighted one in mButtonState. A manual tap reads that record
 * to decide whether to clear or set mSelectedChord and the padlock. Each path that clears the
 * selection also unchecks and disables the padlock.
 */
package com.daltavo.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ButtonStateManager implements View.OnClickListener {
    //Cette classe est responsable de tout les etats des boutons (accordDlg, padLock, accord suggérés, etc...)

    private ArrayList<ChordButton> mButtonList = null;  //Liste des boutons
    /**
     * Only setSelected writes these flags, so they reflect the last automatic highlight, not
     * manual taps.
     */
    private ArrayList<Boolean> mButtonState = null;  //Liste des états des boutons (ie selectionné ou non)
    ToggleButton mPadLock = null;    //Le padLock est un ToggleButton permettant de verrouiller un accord pour un moment.
    boolean mIsTuned = false;
    int mSelectedChord = -1;        //Si un acord est sélectionné, sera l'INDEX  de l'accord dans la liste. sinon vaut -1.

    ButtonStateManager(Context context) {
    }

    public void disableAllButtons() {
        this.mSelectedChord = -1;
        mPadLock.setChecked(false);
        mPadLock.setEnabled(false);
        for (ChordButton b : this.mButtonList)
            b.setEnabled(false);
    }

    public void enableAllButtons() {
        mPadLock.setEnabled(true);
        for (ChordButton b : this.mButtonList)
            b.setEnabled(true);
    }

    /**
     * setSelected reads this flag to choose the highlighted button's look, so it must be set
     * before setButtonAutomatically is called.
     */
    public void setTuned(boolean isTuned) {
        this.mIsTuned = isTuned;
    }

    public int getSelectedChord() {
        return this.mSelectedChord;
    }

    /**
     * Gives every button the default shadow, starts all of them unselected, and registers this
     * object as the padlock's click listener.
     */
    public void setButtonList(ArrayList<ChordButton> buttonList, ToggleButton padLock) {
        mPadLock = padLock;
        mPadLock.setOnClickListener(this);
        mButtonList = buttonList;
        mButtonState = new ArrayList<Boolean>(mButtonList.size());
        for (int i = 0; i < mButtonList.size(); i++) {
            mButtonList.get(i).setShadowLayer(3.5f, -1, 1, Color.BLACK);
            mButtonState.add(false);
        }
    }

    @Override
    public void onClick(View v) {
        // An unchecked padlock at this point means the user just turned it off, so the locked
        // chord is released and the padlock is greyed out.
        if (v == mPadLock && !mPadLock.isChecked()) {
            this.mSelectedChord = -1;
            this.mPadLock.setChecked(false);
            this.mPadLock.setEnabled(false);
        }
    }

    /**
     * Returns the index of the first button with this id, or -1 if there is none.
     */
    int getButtonIdx(int id) {
        int buttonIdx = -1;
        for (int i = 0; i < mButtonList.size(); i++) {
            Button b = mButtonList.get(i);
            if (b.getId() == id) {
                buttonIdx = i;
                break;
            }

        }
        return buttonIdx;
    }

    public void unselectButtons() {
        this.mSelectedChord = -1;
        this.mPadLock.setChecked(false);
        this.mPadLock.setEnabled(false);
    }

    /**
     * Acts as a toggle: if index 2 is the automatically highlighted button, a tap on it clears the
     * selection; otherwise it makes 2 the locked chord and checks the padlock. An unknown id
     * changes nothing.
     */
    public void setButtonManually(int id)
    {
        for (int i = 0; i < this.mButtonList.size(); i++) {
            Button b = mButtonList.get(i);
            if (b.getId() == id) {
                if (this.mButtonState.get(i)) {
                    this.mSelectedChord = -1;
                    this.mPadLock.setChecked(false);
                    this.mPadLock.setEnabled(false);
                } else {
                    this.mSelectedChord = i;
                    this.mPadLock.setChecked(true);
                    this.mPadLock.setEnabled(true);

                }
                break;
            }

        }
    }

    public void setButtonAutomatically(int idx)
    {
        this.setSelected(idx);
    }

    /**
     * An index outside the list, such as -1, gives every button the unselected look.
     */
    private void setSelected(int trueIdx)//Interne seulement
    {
        for (int i = 0; i < this.mButtonList.size(); i++) {
            ChordButton b = mButtonList.get(i);
            if (i == trueIdx) {
                mButtonState.set(i, true);
                if (mIsTuned) {
                    b.setShadowLayer(3.5f, -1, 1, Color.BLACK);
                    b.setTextColor(Color.WHITE);
                    b.setBackgroundResource(R.drawable.as);
                } else {
                    b.setShadowLayer(0, 0, 0, 0);
                    b.setTextColor(Color.BLACK);
                    b.setBackgroundResource(R.drawable.ms);
                }
            } else {
                b.setShadowLayer(3.5f, -1, 1, Color.BLACK);
                mButtonState.set(i, false);
                b.setBackgroundResource(R.drawable.au);
                b.setTextColor(Color.WHITE);
            }
        }
    }
}
