package com.peltario.appAstun.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.views.Toolbar;

/**
 * Benefits page shown without a logged-in contact: it invites to log in. Login is started from
 * the activity, so its result reaches BeneficiosActivity under Toolbar.LOGIN_ACTIVITY_REQUEST.
 */
public class BeneficiosLoginFragment extends Fragment {

    public static BeneficiosLoginFragment newInstance() {
        return new BeneficiosLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_beneficios_login, container, false);

        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), Toolbar.LOGIN_ACTIVITY_REQUEST);
            }
        });

        return rootView;
    }
}
