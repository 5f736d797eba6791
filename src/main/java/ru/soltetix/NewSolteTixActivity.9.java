package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.osm.AFOsmClusterMarker;
import ru.soltetix.osm.AFOsmMarker;

public class NewSolteTixActivity extends AppCompatActivity implements
		DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {

	Handler reloadHandler;
    Handler osmRedoHandler;

	org.osmdroid.views.MapView osmmap;
    ProgressDialog waitd;
    Cursor Mcursor;

    private NewDeviceAdapter newdeviceAdapter;

    public static Context context;

    /**
     * Sectors are built from the cursor in the background, and the overlays are drawn on the UI
     * thread in onPostExecute.
     */
    public class OsmRedoTask extends AsyncTask<Void, String, String> {

        // Сектор карты -> позиции записей курсора в этом секторе
        java.util.Map<Long,Vector<Integer>> tintbySector = new HashMap<Long,Vector<Integer>>();

        @Override
        protected String doInBackground(Void... params) {
            // Раскладываем записи курсора по секторам карты, отбрасывая точки с одинаковыми координатами
            Integer i = 0;
            while (Mcursor.moveToNext()) {
                Double LATdbl;
                Double LONdbl;
                try {
                    LATdbl = Double.valueOf(Mcursor.getString(0));
                    LONdbl = Double.valueOf(Mcursor.getString(1));

                    // Coordinates are snapped down to a grid of 0.010986° latitude by 0.015°
                    // longitude. For example, 55.75 / 0.010986 ≈ 5074.6, which floors to 5074 and
                    // gives 55.742964; 37.61 / 0.015 ≈ 2507.3, which gives 37.605.
                    Double lat_sec_d = 0.010986 * (Math.floor(LATdbl / 0.010986));
                    Double lon_sec_d = 0.015 * (Math.floor(LONdbl / 0.015));

                    // Sector corners become integer micro-degrees, and the two are combined into
                    // one map key.
                    Long dblkey = (long) (lat_sec_d * 1000000);
                    Long ltkey = (long) (lon_sec_d * 1000000);

                    Long sectorkey = (dblkey * 1000000 * 1000000) + ltkey;

                    if (tintbySector.containsKey(sectorkey)) {
                        // Проверка на дубли внутри сектора
                        Vector<Integer> pozbysector = tintbySector.get(sectorkey);
                        Boolean dublfind = false;
                        int current = Mcursor.getPosition();
                        for (int pozition : pozbysector) {
                            Mcursor.moveToPosition(pozition);
                            if (LATdbl.equals(Double.valueOf(Mcursor.getString(0))) && LONdbl.equals(Double.valueOf(Mcursor.getString(1)))){
                                dublfind = true;
                            }
                        }
                        // The duplicate scan moves the cursor, so the row being read is restored
                        // here; otherwise the outer moveToNext would skip or repeat rows.
                        Mcursor.moveToPosition(current);

                        // Points with exactly the same coordinates are kept once, so devices
                        // stacked on one spot do not turn a sector into a cluster.
                        if (dublfind == false) {
                            pozbysector.add(i);
                        }

                    } else
                    {
                        Vector<Integer> pozbysector = new Vector<Integer>();
                        pozbysector.add(i);
                        tintbySector.put(sectorkey, pozbysector);
                    }
                    i++;
                }catch (Exception e){
                    Log.d("devlistact"," exception: " + e.toString());
                }
            }
            return "fornapostexecute";
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("devlistact", "osmRedotask post begin");

            // Nothing is drawn once the activity is finishing.
            if (!isFinishing()) {
				// Old overlays are removed before redrawing, so repeated runs do not stack
				// markers.
				osmClearObjescts();

                Integer markersmade = 0;
                Integer clustersmade = 0;

                // Проходим по мапе секторов
                for (java.util.Map.Entry<Long, Vector<Integer>> entry : tintbySector.entrySet()) {

                    try {
						 if (entry.getValue()!=null) {

							 // A sector with one remaining point gets a full device marker, and a
							 // sector with several gets a cluster marker.
							 if ((entry.getValue().size() == 1)) {
								 Mcursor.moveToPosition(entry.getValue().get(0));

								 Drawable dr;
								 Bitmap dr_bmp;

								 AFOsmMarker amark = new AFOsmMarker(osmmap, Double.valueOf(Mcursor.getString(4)));
								 amark.setPosition(new GeoPoint(Double.valueOf(Mcursor.getString(0)), Double.valueOf(Mcursor.getString(1))));
								 amark.setInfoWindow(new SoltetixInfoWindow(osmmap, Mcursor.getLong(2)));
								 amark.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
									 @Override
									 public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
										 Log.d("devlistact", "on marker click " + marker.getTitle());
										 // При клике закрываем ранее открытые инфовиндов и открываем окно этого маркера, повторный клик его закрывает
										 if (!marker.isInfoWindowShown()) {
											 // Other open windows are closed first, so at most one
											 // info window is open. Returning true consumes the
											 // click.
											 InfoWindow.closeAllInfoWindowsOn(mapView);
											 marker.showInfoWindow();
										 } else {
											 InfoWindow.closeAllInfoWindowsOn(mapView);
											 return true;
										 }
										 return true;
									 }
								 });


								 amark.setTitle(Mcursor.getString(7));
								 // Column 8 "1" gives green. With "0", column 9 picks red or
								 // yellow. Any other value leaves the default image.
								 if (Mcursor.getString(8).equals("1")) {
									 amark.setImage(context.getResources().getDrawable(R.drawable.green32));
								 } else
								 if (Mcursor.getString(8).equals("0")) {
									 if (Mcursor.getString(9).equals("1")) {
										 amark.setImage(context.getResources().getDrawable(R.drawable.red32));
									 } else {
										 amark.setImage(context.getResources().getDrawable(R.drawable.yellow32));
									 }
								 }

								 amark.setSubDescription(Mcursor.getString(10));
								 // Установка дополнительной информации

								 ((SoltetixInfoWindow) amark.getInfoWindow()).setCoordStr( getString(R.string.nm_gpsfrom) + " " + Mcursor.getString(11));

								 ((SoltetixInfoWindow) amark.getInfoWindow()).setTs( Mcursor.getString(12) );
								 ((SoltetixInfoWindow) amark.getInfoWindow()).setV( Mcursor.getString(13) );
								 // A positive column 4 is shown as a position error in metres.
								 // Otherwise the LBS line is hidden.
								 if (Double.valueOf(Mcursor.getString(4))>0){
									 ((SoltetixInfoWindow) amark.getInfoWindow()).setLbsStr( getString(R.string.koord_error) + " " + Mcursor.getString(4) + getString(R.string.metr), true);
								 } else {
								     ((SoltetixInfoWindow) amark.getInfoWindow()).setLbsStr( "", false);
                                 }

								 if (Mcursor.getInt(16)>0) {
									 ((SoltetixInfoWindow) amark.getInfoWindow()).setGroupName(NewSolteTixActivity.this.getString(R.string.allmap_balloon_group_hint));
                                 }


								 amark.setIcon(context.getResources().getDrawable(
                                         getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                 Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))));
								 amark.setAnchor(0.5f, 0.5f);

								 dr = context.getResources().getDrawable(
								 	getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
								 			Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))
								 );

								 dr_bmp = ((BitmapDrawable) dr).getBitmap();
								 markersmade++;

								 Bitmap mbitmap;
								 if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))==2){
									 Resources resources = getResources();
									 mbitmap = BitmapFactory.decodeResource(
											 resources,
											 getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
													 Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))
									 );
								 }else {

								 	 Resources resources = getResources();
									 Bitmap marker = BitmapFactory.decodeResource(resources,
											 getMarkerArrowIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color"))));

									 double koeff;
									 switch (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))) {
										 case 0:
											 koeff = 0.75;
											 break;
										 case 9:
											 koeff = 1.06;
											 break;
										 case 12:
										 case 13:
											 koeff=1.09;
											 break;
										 case 21:
											 koeff=1.156;
											 break;
										 case 22:
											 koeff=1.313;
											 break;
										 case 23:
											 koeff=1.187;
											 break;
										 case 24:
											 koeff=1.06;
											 break;
										 case 25:
											 koeff=0.843;
											 break;
										 default:
											 koeff=1;
									 }
									 // Холст под стрелку для поворота, высота зависит от коэффициента типа иконки
									 Bitmap md = Bitmap.createBitmap(marker.getWidth(), (marker.getHeight()+(int)Math.floor(marker.getHeight()*koeff))*2,
											 Bitmap.Config.ARGB_8888);

									 Canvas canvas = new Canvas(md);
									 canvas.drawBitmap( marker, 0, 0, null);

									 mbitmap = md;

								 }
								 Matrix mtx = new Matrix();
								 // Column 5 is the rotation in degrees and is applied around the
								 // bitmap centre.
								 mtx.postRotate(Mcursor.getInt(5));

								 Bitmap roatebm = Bitmap.createBitmap(mbitmap, 0, 0, mbitmap.getWidth(), mbitmap.getHeight(), mtx, true);
								 Resources resources = getResources();
								 Drawable dra_front = new BitmapDrawable(resources, roatebm);

								 // Icon type 2 has no separate arrow, so the rotated icon itself
								 // is shown.
								 if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))==2) {
									 amark.setIcon(dra_front);
								 } else {
									 // dr_bmp - иконка устройства, roatebm - повернутая стрелка под ней
									 if (Mcursor.getInt(6) >= 2) {

										 Bitmap resultbm = Bitmap.createBitmap(Math.max(dr_bmp.getWidth(), roatebm.getWidth()), Math.max(dr_bmp.getHeight(), roatebm.getHeight()), dr_bmp.getConfig());
										 Canvas canvas = new Canvas(resultbm);
										 // The arrow is drawn first and the device icon on top,
										 // both centred on a canvas sized to the larger of the
										 // two.
										 canvas.drawBitmap(roatebm, (resultbm.getWidth() - roatebm.getWidth()) / 2, (resultbm.getHeight() - roatebm.getHeight()) / 2, null);
										 canvas.drawBitmap(dr_bmp, (resultbm.getWidth() - dr_bmp.getWidth()) / 2, (resultbm.getHeight() - dr_bmp.getHeight()) / 2, null);

										 dra_front = new BitmapDrawable(resources, resultbm);
										 amark.setIcon(dra_front);
									 }

								 }

								 // добавление в список маркеров карты
								 osmmap.getOverlays().add(amark);

							 } else {
								 // Если значений больше одного, создаем кластер
								 if (entry.getValue().size()>1) {

									 // The extremes start at the opposite ends of the double range
									 // so the first point sets both bounds.
									 double lat_max = -Double.MAX_VALUE;
									 double lat_min = Double.MAX_VALUE;
									 double lng_max = -Double.MAX_VALUE;
									 double lng_min = Double.MAX_VALUE;

									 for ( int pozition : entry.getValue() ) {
										 if (pozition>0) {
											 Mcursor.moveToPosition(pozition);
											 lat_max=Math.max(Double.valueOf(Mcursor.getString(0)),lat_max);
											 lat_min=Math.min(Double.valueOf(Mcursor.getString(0)),lat_min);
											 lng_max=Math.max(Double.valueOf(Mcursor.getString(1)),lng_max);
											 lng_min=Math.min(Double.valueOf(Mcursor.getString(1)),lng_min);
										 }
									 }

									 // маркер кластера
									 org.osmdroid.util.BoundingBox bb_single = new org.osmdroid.util.BoundingBox (lat_max, lng_max, lat_min, lng_min);

									 AFOsmClusterMarker amclustermark = new AFOsmClusterMarker(context, osmmap, bb_single, entry.getValue().size());
									 amclustermark.setIcon(getResources().getDrawable(R.drawable.osm_cluster_icon));

									 amclustermark.setAnchor(0.5f, 0.5f);

									 // The cluster marker is placed at the centre of its points'
									 // bounding box.
									 amclustermark.setPosition(new GeoPoint(((lat_max + lat_min) / 2), ((lng_min + lng_max) / 2)));

									 amclustermark.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
										 @Override
										 public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
											AFOsmClusterMarker amm=((AFOsmClusterMarker) marker);
											 // Clicking zooms to the cluster's bounds and posts 11
											 // so the markers are redone for the new view.
											 // Returning false leaves the click unconsumed.
											 mapView.zoomToBoundingBox(amm.thisBB, false);
											 osmRedoHandler.sendEmptyMessage(11);
											 return false;
										 }
									 });

									 osmmap.getOverlays().add(amclustermark);
									 clustersmade++;
								 }

							 }
						 }
                     }
                     catch (Exception e){
						Log.d("devlistact","osmRedoTask exception: " + e.toString());
					 }

                }
                Log.d("devlistact", "markers: "+markersmade.toString()+", clusters: " + clustersmade.toString());
                osmmap.invalidate();
            }
        }
    }

	 class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		    @Override
		    public boolean onDown(MotionEvent e) {
		        // Returning true from onDown is needed for the detector to go on and report the
		        // fling.
		        return true;
		    }

		    @Override
		    public boolean onFling(MotionEvent event1, MotionEvent event2, 
		            float velocityX, float velocityY) {
		        
		    	Log.d("devlistact","fling event x:"+String.format("%f", velocityX)+" y:"+String.format("%f", velocityY));
		    	
			    // Mostly horizontal flings are ignored. A vertical fling faster than 5000 px/s
			    // downwards posts 7 to reloadHandler.
			    if ((Math.abs(velocityX)>=Math.abs(velocityY))) {
		    		// горизонтальный жест не обрабатывается
				} else if (velocityY>5000) {
                    reloadHandler.sendEmptyMessage(7);
				}

		        return true;
		    }

	  }

    /**
     * params[0] is passed to the refuse request and params[1] is the device id. The wait dialog
     * cannot be cancelled while the request runs.
     */
    public class refuseDelegateTask extends AsyncTask<String, Void, String> {
    	long did=-1;
        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(NewSolteTixActivity.context);
            waitd.setMessage(getString(R.string.deleg_wait_del));
            waitd.setCancelable(false);
            waitd.show();
        }
        @Override
        protected String doInBackground(String... params) {
        	// did stays -1 until parsed, so a local delete happens only for a positive id.
        	did=Long.valueOf(params[1]);
            try {
				return refuseDelegateRequest(params[0]);
			} catch (IOException e) {
                if (waitd.isShowing()) waitd.dismiss();
                // A network error returns a string that matches no code, so the generic message is
                // shown.
                return "error.invalid url";
			}
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isFinishing()) {
                if(waitd!=null) waitd.dismiss();
                // 1001 means the server accepted the request. The device is then removed locally
                // and the list cursor is requeried.
                if (result.equals("1001") && did>0) {
                    SolteTixDB afd = new SolteTixDB(NewSolteTixActivity.context);
                    afd.deleteDevice(did);
                    afd.close();

                    NewSolteTixActivity.this.newdeviceAdapter.getCursor().requery();
                	
                } else if (result.equals("3112")) {
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                } else if (result.equals("3113")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
                } else if (result.equals("2002")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else if (result.equals("2001") || result.equals("2115") || result.equals("2116") ){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                	unlogin();
                } else if (result.equals("3001")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                } else if (result.equals("1012")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
                } else {
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec), Toast.LENGTH_LONG).show();
                }
                Log.d("devlistact", result);
            }
      }
    }
}
