/*
 * Dialog-style activity that lets the user enter a size as a number plus a unit (bytes, KB, MB or
 * GB) and returns the size in bytes. onCreate loads the unit names and picks the starting unit
 * from the incoming byte count. It then wires the edit field, the radio group and the buttons, and
 * every text or unit change redraws the preview label. OK multiplies the typed number by the
 * selected unit's factor and returns the byte count under EXTRA_OUT_SIZE; Cancel finishes with no
 * result set.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.velrovo.musicgo.util.Utilities;

public class SizePicker extends Activity implements View.OnClickListener,
   RadioGroup.OnCheckedChangeListener, TextWatcher {
   
   /**
    * Incoming size in bytes; 0 or an absent extra means no size has been chosen yet.
    */
   static final String EXTRA_IN_SIZE = "size_in";
   static final String EXTRA_OUT_SIZE = "size";

   private TextView mSizeText;
   private EditText mSizeEdit;
   private RadioGroup mRadioGroup;
   
   private String mByte;
   private String mKByte;
   private String mMByte;
   private String mGByte;
   
   /**
    * Starting size in bytes from the caller, used only while the views are first built.
    */
   private long mSize;
   
   /**
    * Id of the radio button checked at start, chosen in init from mSize.
    */
   private int mMetricId;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_size_picker);
      
      init();
      initViews();
   }

   private void init() {
      mByte = getString(R.string.bytes);
      mKByte = getString(R.string.kbytes);
      mMByte = getString(R.string.mbytes);
      mGByte = getString(R.string.gbytes);
      
      mSize = getIntent().getLongExtra(EXTRA_IN_SIZE, 0);
      // Zero starts on KB with an empty field. Otherwise the largest unit in which the value is at
      // least 1 is chosen: 5,242,880 bytes gives 5120 after one shift, which is not under 1024,
      // and 5 after the second, so MB. Anything from 1 GiB upward gets GB.
      if (mSize == 0) {
         mMetricId = R.id.rb_kb;
      } else if (mSize < 0x0400) {
         mMetricId = R.id.rb_byte;
      } else {
         long sz = mSize >> 10;
         if (sz < 0x0400) {
            mMetricId = R.id.rb_kb;
         } else {
            sz >>= 10;
            if (sz < 0x0400) {
               mMetricId = R.id.rb_mb;
            } else {
               sz >>= 10;
               mMetricId = R.id.rb_gb;
            }
         }
      }
   }
   
   private void initViews() {
      mSizeText = (TextView)findViewById(R.id.tv_size);
      
      mSizeEdit = (EditText)findViewById(R.id.et_size);
      
      mRadioGroup = (RadioGroup)findViewById(R.id.rg_metric);
      mRadioGroup.setOnCheckedChangeListener(this);
      // Checking this button fires onCheckedChanged and so updateSizeText, which is why mSizeText
      // and mSizeEdit are looked up before it.
      RadioButton radio = (RadioButton)findViewById(mMetricId);
      radio.setChecked(true);
      
      mSizeEdit.addTextChangedListener(this);
      
      if (mSize > 0) {
         // Divides by the factor of the unit just checked; 5,242,880 bytes under MB gives 5.0,
         // shown with one decimal.
         float fsize = (float)mSize / (float)getSizeMetric();
         mSizeEdit.setText(String.format("%.01f", fsize));
      }
      // With everything selected, the first keystroke replaces the prefilled value.
      mSizeEdit.selectAll();
      
      Button button = (Button)findViewById(R.id.btn_ok);
      button.setOnClickListener(this);
      
      button = (Button)findViewById(R.id.btn_cancel);
      button.setOnClickListener(this);
      
      updateSizeText();
   }

   private void updateSizeText() {
      // The preview echoes the parsed number, not the raw text, then a space and the unit name; if
      // no unit is checked, only the number and the space are shown.
      final float size = Utilities.getFloat(mSizeEdit.getText().toString().trim());
      
      StringBuilder buf = new StringBuilder();
      buf.append(size);
      buf.append(' ');
      switch (mRadioGroup.getCheckedRadioButtonId()) {
      case R.id.rb_byte: {
         buf.append(mByte);
         break;
      }
      case R.id.rb_kb: {
         buf.append(mKByte);
         break;
      }
      case R.id.rb_mb: {
         buf.append(mMByte);
         break;
      }
      case R.id.rb_gb: {
         buf.append(mGByte);
         break;
      }

      }
      
      mSizeText.setText(buf.toString());
   }
   
   /**
    * Bytes per selected unit, in powers of 1024; no selection counts as bytes.
    */
   private long getSizeMetric() {
      long metric;
      switch (mRadioGroup.getCheckedRadioButtonId()) {
      case R.id.rb_byte: {
         metric = 1L;
         break;
      }
      case R.id.rb_kb: {
         metric = 1024L;
         break;
      }
      case R.id.rb_mb: {
         metric = 1024L * 1024L;
         break;
      }
      case R.id.rb_gb: {
         metric = 1024L * 1024L * 1024L;
         break;
      }
      default:
         metric = 1L;
      }
      return metric;
   }
   
   @Override
   public void afterTextChanged(Editable s) {
      updateSizeText();
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count,
         int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   
   public void onProgressChanged(SeekBar seekBar, int progress,
         boolean fromUser) {
      updateSizeText();
   }

   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   public void onStopTrackingTouch(SeekBar seekBar) {
   }

   
   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      updateSizeText();
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btn_cancel: {
         // No result is set, so the caller sees RESULT_CANCELED.
         finish();
         break;
      }
      case R.id.btn_ok: {
         // The float is multiplied by the unit factor and truncated to long: "1.5" with KB checked
         // gives 1536 bytes.
         float size = Utilities.getFloat(mSizeEdit.getText().toString().trim());
         Intent data = new Intent();
         data.putExtra(EXTRA_OUT_SIZE, (long)(size * getSizeMetric()));
         setResult(RESULT_OK, data);
         finish();
         break;
      }
      }
   }
}
