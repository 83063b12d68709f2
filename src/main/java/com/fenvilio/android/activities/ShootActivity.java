/*
 * Records video from the camera for upload. The camera is opened when the preview surface is
 * created and released when the surface is destroyed, so all camera use happens between those two
 * callbacks. The recording flag drives record as a toggle. Starting builds a MediaRecorder on the
 * unlocked camera that writes a new MP4 with a random name in DCIM/FenviLio. Stopping releases the
 * recorder, locks the camera again and opens CropActivity with the file path. Touches on the
 * preview go to a GestureDetector, and an UploadSuccessReceiver closes the screen after an upload.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.fenvilio.android.R;
import com.fenvilio.android.tools.DSSGestureListener;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Shoots a clip for event "eid": a camera preview, and a button that starts recording into
 * DCIM/FenviLio and, pressed again, stops it and opens CropActivity with the new file.
 */
public class ShootActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceHolder surfaceHolder;
    private GestureDetector gestureDetector;
    private Button recordButton;
    /**
     * True only between a successful start() and the matching stop or release; record and
     * surfaceDestroyed both branch on it.
     */
    private boolean recording = false;
    private String filePath;

    private UploadSuccessReceiver uploadSuccessReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoot);
        uploadSuccessReceiver = UploadSuccessReceiver.register(this);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.shootSurfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        gestureDetector = new GestureDetector(this, new DSSGestureListener());
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        recordButton = (Button) findViewById(R.id.recordButton);
    }

    /**
     * The camera is held while the preview surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() with no argument opens the first back-facing camera. It is held until
        // surfaceDestroyed releases it.
        camera = Camera.open();
        // Rotates the preview for portrait; the recorder gets the same 90° through
        // setOrientationHint.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("ShootActivity", "预览失败" + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A recorder still running when the surface goes away is released here, before the camera
        // it was given.
        if (recording) {
            mediaRecorder.release();
            mediaRecorder = null;
            recording = false;
        }
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Starts recording, or stops it and hands the new file to CropActivity.
     */
    public void record(View view) {
        if (!recording) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FenviLio");
            dir.mkdirs();
            // A random UUID name keeps each new clip from overwriting an earlier one in the same
            // folder.
            filePath = new File(dir, UUID.randomUUID().toString() + ".mp4").getPath();
            mediaRecorder = new MediaRecorder();
            // The camera must be unlocked before setCamera so the recorder can use it. Every path
            // afterwards either locks it again or releases it.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs this order: sources first, then the profile (which sets format,
            // encoders and size), then the output file, all before prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            // Only tags the file with a 90° rotation for players; the recorded frames themselves
            // are not rotated.
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            try {
                // If prepare fails, the recorder is released and the camera locked again while
                // recording stays false, so the next press starts over.
                mediaRecorder.prepare();
            } catch (IOException e) {
                Log.d("ShootActivity", "录制准备失败" + e);
                mediaRecorder.release();
                mediaRecorder = null;
                camera.lock();
                return;
            }
            mediaRecorder.start();
            recording = true;
            recordButton.setText(R.string.stop_record);
            recordButton.setBackgroundResource(R.color.recording);
        } else {
            // stop() finishes writing the MP4. A released recorder cannot be reused, which is why
            // each start builds a new one.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            recording = false;
            recordButton.setText(R.string.record);
            recordButton.setBackgroundResource(R.color.record);
            Log.d("ShootActivity", "录制完成: " + filePath);
            Intent intent = new Intent(this, CropActivity.class);
            intent.putExtra("filePath", filePath);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(uploadSuccessReceiver);
        super.onDestroy();
    }
}
