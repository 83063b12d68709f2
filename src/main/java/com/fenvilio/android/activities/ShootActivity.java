package com.fenvilio.android.activities;

import android.support.v7.app.AppCompatActivity;

// SKELETON: filled in by its issue
public class ShootActivity extends AppCompatActivity {
}
