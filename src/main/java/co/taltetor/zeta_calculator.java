/*
 * Evaluates the Riemann zeta function at a complex point s = sigma + i·t typed by the user, by
 * summing the alternating Dirichlet eta series and dividing by 1 − 2^(1−s). onCreate binds the
 * input and output views, fills in default inputs and wires the Calc, Clear and Done buttons.
 * zetaCalc_func reads and corrects the inputs, writing any corrected value back into its field. It
 * then sums eta both at the given sigma and at sigma 0.5 for the same t, and shows the results as
 * text. zetaClear_func empties only the output views.
 */
package co.taltetor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class zeta_calculator extends Activity {
	private TextView mEtaMod;
	private TextView mZetaMod;
	private TextView mZetaValueRe;
	private TextView mZetaValueIm;
	private TextView mZetaModCenter;
	private TextView mSum_Re_Im;
	private EditText mArgRe;
	private EditText mArgIm;
	private EditText mIter;
	protected LogOutput mLogOutput;
		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.zeta_edit);

	    mArgRe = (EditText) findViewById(R.id.arg_re);
	    mArgIm = (EditText) findViewById(R.id.arg_im);
	    mIter = (EditText) findViewById(R.id.iter);
	    mSum_Re_Im = (TextView) findViewById(R.id.sum_re_im);
	    mZetaValueRe = (TextView) findViewById(R.id.zeta_value_re);
	    mZetaValueIm = (TextView) findViewById(R.id.zeta_value_im);
	    mZetaMod = (TextView) findViewById(R.id.zeta_mod);
	    mZetaModCenter = (TextView) findViewById(R.id.zeta_mod_center);
	    mEtaMod = (TextView) findViewById(R.id.eta_mod);
	   
	    // Default inputs, so Calc works without typing anything.
	    mArgRe.setText("0.5");	    
	    mArgIm.setText("14.134725");
	    mIter.setText("10000");
	    
	    Button zetaCalc_Button = (Button) findViewById(R.id.btnCalc);
	    zetaCalc_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				zetaCalc_func();
			}
        });
	    
	    
	    Button zetaClear_Button = (Button) findViewById(R.id.btnClear);
	    zetaClear_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				zetaClear_func();
			}
        });
	    
	    Button doneButton = (Button) findViewById(R.id.btnDone);
	    doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
	    			setResult(RESULT_CANCELED);
				finish();
			}
        });
	} 
	
	private void zetaClear_func(){
		String empty="";
		mSum_Re_Im.setText(empty);
		mEtaMod.setText(empty);
		mZetaValueRe.setText(empty);
		mZetaValueIm.setText(empty);
		mZetaMod.setText(empty);	
		mZetaModCenter.setText(empty);
	}
	
	/**
	 * Reads the three inputs, replacing unparsable or out-of-range values with defaults in both
	 * the variable and the field, then runs the sums and fills every output view.
	 */
	private void zetaCalc_func(){
		long iter;
		
		try {
        	iter = Long.valueOf(mIter.getText().toString()).longValue();
		}
        catch (Exception e) {
        	iter = 10000;
        	mIter.setText("10000");
		}
        
        // iter is kept between 1 and 1,000,000; each step adds two terms, so at most 2,000,000
        // terms are summed.
        if (iter <= 0) {
        	iter = 10000;
        	mIter.setText("10000");
        }
        
        if (iter > 1000000) {
        	iter = 1000000;
        	mIter.setText("1000000");
        }
        
        // The second set of sums always uses sigma 0.5, so its result can be shown next to the one
        // for the typed sigma.
        double sigma_center = 0.5; //real part of argument
        double sigma; //real part of argument
        double t; //imaginery part of argument
        
        double e_re = 0.0,e_im = 0.0;
        double e_re_center = 0.0,e_im_center = 0.0;
        
        double eta_sum;
        double mod_eta;
        
        double zeta_re,zeta_im,zeta_mod;
        double zeta_center_re,zeta_center_im,zeta_center_mod;
        double even_n,odd_n;
        double eta_factor_re,eta_factor_im;
        
        String sigmaStr = mArgRe.getText().toString();
        // Spaces are removed and the cleaned text is written back, so the field shows what was
        // parsed.
        sigmaStr = sigmaStr.replace(" ", "");
        mArgRe.setText(sigmaStr);
        
        // An empty field also throws here and becomes 0.5.
        try{
        	sigma = Double.valueOf(sigmaStr).doubleValue();
        }
        catch (Exception ex){
        	sigma = 0.5;
        	mArgRe.setText("0.5");
        }
        
        // The alternating eta series converges only for sigma > 0, so smaller values fall back to
        // 0.5.
        if (sigma <= 0) {
        	sigma = 0.5;
        	mArgRe.setText("0.5");
        }
                
        String tStr = mArgIm.getText().toString();
        tStr = tStr.replace(" ", "");
        mArgIm.setText(tStr);
        
        // An empty t means the real axis, t = 0, while text that fails to parse falls back to the
        // default.
        if (tStr.compareTo("") == 0) {
        	t = 0;
        	mArgIm.setText("0.0");
        }
        else
	        try{
	        	t = Double.valueOf(tStr).doubleValue();
	        }
	        catch (Exception ex){
	        	t = 14.134725;
	        	mArgIm.setText("14.134725");
	        }
             		 	
       	try{										
			// Each step adds the pair 1/(2n−1)^s − 1/(2n)^s, using n^(−s) = n^(−sigma)·(cos(t·ln
			// n) − i·sin(t·ln n)). That is why cosine terms add for odd n and sine terms add for
			// even n. Example with sigma 1 and t 0: n = 1 gives e_re = 1 − 0.5 = 0.5 and e_im = 0.
			for (long n=1; n <= iter; n++){
				odd_n = 2*n-1;
				even_n = 2*n; 
				e_re = e_re + (Math.pow(odd_n,-1.0*sigma))*(Math.cos(Math.log(odd_n)*t)) - (Math.pow(even_n,-1.0*sigma))*(Math.cos(Math.log(even_n)*t));
				e_im = e_im + (Math.pow(even_n,-1.0*sigma))*(Math.sin(Math.log(even_n)*t)) - (Math.pow(odd_n,-1.0*sigma))*(Math.sin(Math.log(odd_n)*t));
				
				e_re_center = e_re_center + (Math.pow(odd_n,-1.0*sigma_center))*(Math.cos(Math.log(odd_n)*t)) - (Math.pow(even_n,-1.0*sigma_center))*(Math.cos(Math.log(even_n)*t));
				e_im_center = e_im_center + (Math.pow(even_n,-1.0*sigma_center))*(Math.sin(Math.log(even_n)*t)) - (Math.pow(odd_n,-1.0*sigma_center))*(Math.sin(Math.log(odd_n)*t));
			}												
			//e_re,e_im
			mod_eta = Math.sqrt(Math.pow(e_re,2)+Math.pow(e_im,2));
			
			// Plain sum of the real and imaginary parts of eta, not the modulus, shown in its own
			// field.
			eta_sum = e_re + e_im;
																						
			//zeta_value_re
			eta_factor_re = 1-Math.pow(2,1-sigma)*Math.cos(Math.log(2)*t);
			// Together with the line above, this forms 1 − 2^(1−s) = 1 − 2^(1−sigma)·cos(t·ln 2) +
			// i·2^(1−sigma)·sin(t·ln 2).
			eta_factor_im = Math.pow(2,1-sigma)*Math.sin(Math.log(2)*t);
			// zeta = eta / factor, using (a + ib)/(c + id) = ((ac + bd) + i(bc − ad))/(c² + d²).
			// At s = 1 (sigma 1, t 0) the factor is 0, and the double arithmetic yields NaN
			// instead of throwing.
			zeta_re = (eta_factor_re*e_re+eta_factor_im*e_im)/(Math.pow(eta_factor_re,2)+Math.pow(eta_factor_im,2));
			
			//zeta_value_im
			zeta_im = (eta_factor_re*e_im-eta_factor_im*e_re)/(Math.pow(eta_factor_re,2)+Math.pow(eta_factor_im,2));
			
			//zeta_mod
			zeta_mod = Math.sqrt(Math.pow(zeta_re,2)+Math.pow(zeta_im,2));
			
			//zeta_center_re
			eta_factor_re = 1-Math.pow(2,1-sigma_center)*Math.cos(Math.log(2)*t);
			// The same factor is recomputed with sigma 0.5, overwriting the values above, which
			// are no longer needed.
			eta_factor_im = Math.pow(2,1-sigma_center)*Math.sin(Math.log(2)*t);
			zeta_center_re = (eta_factor_re*e_re_center+eta_factor_im*e_im_center)/(Math.pow(eta_factor_re,2)+Math.pow(eta_factor_im,2));
			
			//zeta_center_im
			zeta_center_im = (eta_factor_re*e_im_center-eta_factor_im*e_re_center)/(Math.pow(eta_factor_re,2)+Math.pow(eta_factor_im,2));
			
			//zeta_center_mod
			zeta_center_mod = Math.sqrt(Math.pow(zeta_center_re,2)+Math.pow(zeta_center_im,2));
			
			// For sigma 0.5, only the modulus is shown.
			mSum_Re_Im.setText(Double.toString(eta_sum));
			mEtaMod.setText(Double.toString(mod_eta));
			mZetaValueRe.setText(Double.toString(zeta_re));
			mZetaValueIm.setText(Double.toString(zeta_im));
			mZetaMod.setText(Double.toString(zeta_mod));
			mZetaModCenter.setText(Double.toString(zeta_center_mod));			
		}
		catch (Exception e) {
			mLogOutput.logStackTrace(e);	
		}
	}	
}
