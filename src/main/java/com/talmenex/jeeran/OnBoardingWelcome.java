package com.talmenex.jeeran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First onboarding page: a welcome text before the heart, review and follow steps.
 */
public class OnBoardingWelcome extends Fragment {
    public OnBoardingWelcome() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.on_boarding_welcome, container, false);
    }
}
