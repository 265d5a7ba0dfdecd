/*
 * Lets JavaScript in a web page call native Android features through named handlers on a JsBridge.
 * registerHandlers binds each handler under the name the page uses. Each handler gets the page's
 * payload, either a JSONObject or a value turned into a string, plus a JsCallback to answer
 * through. Many handlers cast the held Context to WebBrowserActivity to drive navigation, titles,
 * nav-bar buttons and broadcasts, and most report a failure by sending the exception message with
 * a null result. Handlers that keep a callback for later events usually send false first and then
 * store or pass it on, for example in appearCallback and disappearCallback.
 */
package com.obvovik.zuijsapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvovik.BaseControl.NavBar.ButtonSide;
import com.obvovik.BaseControl.NavBar.NavButtonItem;
import com.obvovik.photo.ActivityResultHelper;
import com.obvovik.res.ResourceIds;
import com.obvovik.photo.PhotoListener;
import com.obvovik.util.CalendarHelper;
import com.obvovik.util.DeviceUtils;
import com.obvovik.util.ImageLoadTask;
import com.obvovik.util.ImageUtils;
import com.obvovik.util.Logger;
import com.obvovik.util.Md5Utils;
import com.obvovik.util.NetworkUtils;
import com.obvovik.zuijsapi.JsBridge.JsCallback;
import com.obvovik.zuijsapi.JsBridge.JsHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Context and one JsBridge for its whole life; every handler below reads these two
 * fields, so the Context must be the screen the page runs in for the activity casts to succeed.
 */
public class JsApi {
	
    /**
     * Usually the hosting WebBrowserActivity; handlers cast it, and a ClassCastException becomes
     * an error reply in most handlers.
     */
    private Context context=null;
	/**
	 * When this is null, registerHandlers binds nothing and the page cannot reach any handler.
	 */
	private JsBridge bridge=null;
	
	/**
	 * Set by setOnAppearHandler; each new registration replaces the previous callback, so only the
	 * latest one is kept.
	 */
	public JsCallback appearCallback=null;
	/**
	 * Set by setOnDisappearHandler, with the same replace-on-register rule as appearCallback.
	 */
	public JsCallback disappearCallback=null;
	
	/**
	 * Stores both references only; no handler is reachable from JavaScript until registerHandlers
	 * is called.
	 */
	public JsApi(Context context,JsBridge bridge){
		this.context=context;
		this.bridge=bridge;
	}
	
	/**
	 * Each string is the exact name the page passes to the bridge, so renaming one breaks every
	 * page that uses the old name.
	 */
	public void registerHandlers(){
		if(bridge!=null){
			bridge.registerHandler("goForward", goForwardHandler);
			bridge.registerHandler("presentModal", presentModalHandler);
			bridge.registerHandler("goBack", goBackHandler);
			bridge.registerHandler("log", logHandler);
			bridge.registerHandler("postmessage", postMessageHandler);
			bridge.registerHandler("setBroadcastModule", setBroadcastModuleHandler);
			bridge.registerHandler("addBroadcastHandler", addBroadcastHandlerHandler);
			bridge.registerHandler("setTitle", setTitleHandler);
            bridge.registerHandler("setTitleButtons", setTitleButtonsHandler);
            bridge.registerHandler("refresh", refreshHandler);
            bridge.registerHandler("dismissModal", dismissModalHandler);
            bridge.registerHandler("dialog",dialogHandler);
            bridge.registerHandler("takephoto",takePhotoHandler);
            bridge.registerHandler("session", sessionHandler);
            bridge.registerHandler("apptoken", appTokenHandler);
            bridge.registerHandler("udid", udidHandler);
            bridge.registerHandler("mobile", mobileHandler);
            bridge.registerHandler("netstat", netStatHandler);
            bridge.registerHandler("version", versionHandler);
            bridge.registerHandler("setOnAppear", setOnAppearHandler);
            bridge.registerHandler("setOnDisappear", setOnDisappearHandler);
            bridge.registerHandler("saveToPhotoLibrary", saveToPhotoLibraryHandler);
            bridge.registerHandler("setHomepage", setHomepageHandler);
            bridge.registerHandler("operateCalendar", operateCalendarHandler);
		}
	}
	
	/**
	 * Opens a new page pushed onto the navigation stack; the callback gets a reply only when
	 * something throws.
	 */
	private JsHandler goForwardHandler=  new JsHandler(){
		@Override
		public void handle(Object data, final JsCallback callback) {
			
			Log.i("jsapi", "in goForwardHandler");
			try {
				JSONObject param=(JSONObject)data;
				// The button list is optional: when it is absent, len is 0 and the loop is
				// skipped.
				JSONArray navigationBarButtons= param.optJSONArray("navigationBarButtons");
				int len= navigationBarButtons==null?0:navigationBarButtons.length();
				
				String[] titleArray=new String[len];
				String[] idArray=new String[len];
				for(int i=0;i<len;i++){
					// Every entry must be an object with string "title" and "id"; a missing key
					// makes getString throw, which ends the handler with an error reply before any
					// page is opened.
					JSONObject buttonObject=(JSONObject)navigationBarButtons.get(i);
					titleArray[i]= buttonObject.getString("title");
					idArray[i]= buttonObject.getString("id");
				}
				
				String title= param.optString("title");
				String url= param.optString("url");
				// optBoolean returns false when "mode" is absent, so pages are non-local unless
				// the caller says otherwise.
				boolean isLocal =param.optBoolean("mode");
					
			    // Stores the callback in AppState before the page is launched, so it is in place
			    // by the time the new page starts.
			    AppState.setListener(callback);
			    
			    Intent intent= new Intent(context, WebBrowserActivity.class);
			    intent.putExtra("url", url);
			    intent.putExtra("title", title);
				intent.putExtra("mode", isLocal);
				// "push" marks an ordinary forward navigation; presentModalHandler sends "modal"
				// through the same extra.
				intent.putExtra("disp","push");
				
			    // If the context is not a WebBrowserActivity, or startWebPage itself throws, the
			    // intent is started as a plain activity instead.
			    try{
					((WebBrowserActivity) context).startWebPage(intent);
				}catch(Exception innerException){
					context.startActivity(intent);
				}
			} catch (Exception e) {
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
		}
		
	};
	
	/**
	 * Opens a page as a modal that reports back through onActivityResult; the callback is used
	 * only to report errors.
	 */
	private JsHandler presentModalHandler=  new JsHandler(){ //presentModal
		@Override
		public void handle(Object data, final JsCallback callback) {
			String title;
			String url;
			boolean isLocal;
			Boolean isTabView = true;
			Boolean eventHandler = true;
			try {
				JSONObject param=(JSONObject)data;
				title= param.optString("title");
				url= param.optString("url");
				isLocal =param.optBoolean("mode");
				// The initial true is always overwritten here: optBoolean returns false when
				// "tabBarHidden" is absent.
				isTabView = param.optBoolean("tabBarHidden");
				String buttonEvent=param.optString("onNavigationBarButtonTap");
				JSONArray navigationBarButtons= param.optJSONArray("navigationBarButtons");
				int len=navigationBarButtons==null?0:navigationBarButtons.length();
				
				Intent intent= new Intent(context, WebBrowserActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", title);
		        intent.putExtra("mode", isLocal);
		        intent.putExtra("disp","modal");
				
				// Prefers the activity's own launcher; if the cast or call fails, the context is
				// treated as a plain Activity and started with WebBrowserActivity.requestCodeWeb,
				// so a non-Activity context ends in an error reply.
				try{
					((WebBrowserActivity) context).startWebPageForResult(intent);
				}catch(Exception innerException){
					
					((Activity)context).startActivityForResult(intent, WebBrowserActivity.requestCodeWeb);
				}
				
			} catch (Exception e) {
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
		}
		
	};
	
	/**
	 * Asks the activity to go back; the payload is ignored and success sends no reply.
	 */
	private JsHandler goBackHandler=  new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
				try {
					((WebBrowserActivity) context).goBack();
				} catch (Exception e) {
					e.printStackTrace();
					if(callback!=null){
						callback.send(e.getMessage(), null);
					}
				}
		
				
		}
		
	};
	
	/**
	 * Saves the home page in the JsApiConfig singleton.
	 */
	private JsHandler setHomepageHandler=  new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			// String.valueOf turns a null payload into the text "null", which would be saved as
			// the home page.
			String homepage= String.valueOf(data);
			try {
				JsApiConfig.getInstance().setHomepage(context, homepage);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
		}
		
	};
	

	/**
	 * Echoes a message into the page itself as a green paragraph and a console.log, for debugging.
	 */
	private JsHandler logHandler=  new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
				try {
				String message= String.valueOf(data);
				if(DebugFlags.logEnabled){
					Log.i("JSAPI", "in log message:"+message);
				}
				// escape for both the double-quoted and the single-quoted JS string literals below
				message= message.replace("\\", "\\\\").replaceAll("[\"]", "\\\\\"").replace("'", "\\'");
				// Builds a javascript: URL wrapping the code in an immediately invoked function so
				// its variable stays local to that call.
				String fixedMessage= "javascript:"+"(function(){"+
										"var element = document.createElement(\"p\");"+
										"element.style.cssText = \"color:green;font-size:12px;\";"+
										"var node = document.createTextNode(\"[RUNTIME] "+message+"\");"+
										"element.appendChild(node);"+
										"document.body.appendChild(element);"+
										"console.log('"+message+"');"+"})()";

				if(DebugFlags.logEnabled){
					Log.i("JSAPI", "in log appendscript:"+fixedMessage);
				}
				// Nothing is loaded into the page when logging is disabled; the handler then does
				// nothing visible and sends no reply.
				if(DebugFlags.logEnabled){
					((WebBrowserActivity) context).loadUrl(fixedMessage);
				}
				} catch (Exception e) {
					e.printStackTrace();
					if(callback!=null){
						callback.send(e.getMessage(), null);
					}
				}
		}
		
	};
	
/**
 * Forwards a module/event message from the page to the rest of the app as a broadcast.
 */
private JsHandler postMessageHandler=  new JsHandler(){
		
		@Override
		public void handle(Object data, JsCallback callback) {
			
			try {
				JSONObject param=(JSONObject)data;
				// Both "module" and "event" are required; getString throws when either is missing,
				// giving an error reply and no broadcast.
				String module= param.getString("module");
				String event= param.getString("event");
				if(DebugFlags.logEnabled){
					Log.i("JSAPI", module+" "+event+ " in postmessage");
				}
				
				// The login module gets its credentials copied into separate extras, and its reply
				// is left to whoever later reads the callback from AppState.
				if(module.equals("login")){
					String user="";
					String pass="";
					String identify="";
					// If "object" is absent, obj is null and the next line throws, so a login
					// message without an object only produces an error reply.
					JSONObject obj=param.optJSONObject("object");
					user= obj.optString("user");
					pass= obj.optString("pass");
					identify= obj.optString("identify");
					
					Intent i= new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
					i.putExtra("module",module);
					i.putExtra("evt", event);
					i.putExtra("user", user);
					i.putExtra("pass", pass);
					i.putExtra("identify", identify);
					AppState.setListener(callback);
					// The permission argument limits delivery to receivers that hold
					// AppState.BROADCAST_PERMISSION.
					context.sendBroadcast(i, AppState.BROADCAST_PERMISSION);
				}else{
					
					// For other modules the object travels as its JSON text in "obj", or as null
					// when absent.
					JSONObject o= param.optJSONObject("object");
					
					String paramString=null;
					if(o!=null){
						paramString= o.toString();
					}
					
					Intent i= new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
					i.putExtra("module",module);
					i.putExtra("evt", event);
					i.putExtra("obj", paramString);
					// The page is answered "ok" before the broadcast goes out, so the reply does
					// not depend on any receiver.
					callback.send("ok");
					context.sendBroadcast(i, AppState.BROADCAST_PERMISSION);
				}
				
				} catch (Exception e) {
					e.printStackTrace();
					if(callback!=null){
						callback.send(e.getMessage(), null);
					}
				}
		}
		
	};
	
	/**
	 * Sets the activity's broadcast module from the payload text.
	 */
	private JsHandler setBroadcastModuleHandler=  new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String module= String.valueOf(data);
			if(DebugFlags.logEnabled){
				Log.i("JSAPI", "in setbroadcastmodule "+module);
			}
				try {  
					boolean set = ((WebBrowserActivity) context).setBroadcastModule(module);
					// Replies "ok" only when the activity accepts the module; a false result sends
					// no reply at all.
					if(set){
						callback.send("ok");
					}
				} catch (Exception e) {
					if(callback!=null){
						callback.send(e.getMessage(), null);
					}
				}
		}
		
	};
	
	/**
	 * Subscribes the page to an app broadcast event; the callback is kept by the activity and used
	 * again when that event arrives.
	 */
	private JsHandler addBroadcastHandlerHandler=  new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
				
			try {
				JSONObject param=(JSONObject)data;
				
				if(DebugFlags.logEnabled){
					Log.i("JSAPI", "in addbroadcasthandler "+param.toString()+",callback="+callback);
				}
				
				
				WebBrowserActivity webBrowserActivity = (WebBrowserActivity) context;
				
				// optString yields "" for a missing event and optJSONArray yields null for missing
				// params; both are passed on as they are.
				String event= param.optString("event");
				JSONArray eventParamsArray = param.optJSONArray("params");
				
				// Sent before the callback is handed to the activity, in the same order as the
				// other handlers that keep their callback.
				callback.send(false);
				boolean added = webBrowserActivity.addBroadcastHandler(event, eventParamsArray, callback);
				
				
				if(added){
					callback.send("ok");
				}
			} catch (Exception e) {
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};

	/**
	 * Sets the activity's title from the payload text; a null payload becomes the title "null".
	 */
	private JsHandler setTitleHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String titleString= String.valueOf(data);
			try {
					((WebBrowserActivity) context).setWebTitle(titleString);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Replaces the left and right nav-bar buttons: index 0 of "buttons" is the left one and index
	 * 1 the right one.
	 */
	private JsHandler setTitleButtonsHandler= new JsHandler(){	
		@Override
		public void handle(Object data, JsCallback callback) {
				try {
					JSONObject param=(JSONObject)data;
					if(DebugFlags.logEnabled){
						Log.i("JSAPI", "in setTitleButtons " + param.toString());
					}
					
					callback.send(false);
					WebBrowserActivity webBrowserActivity=((WebBrowserActivity) context);
					
					// The activity keeps this callback as its event handler, so it stays in use
					// after this call returns.
					webBrowserActivity.setEventHandler(callback);
					
					JSONArray jsonArray= param.optJSONArray("buttons");
					
					boolean leftSet =false;
					boolean rightSet =false;
					
					
					
					
					if(jsonArray!=null&&jsonArray.length()>0){
	            	 try{
						   // A JSON null in the array comes back as JSONObject.NULL, whose text is
						   // "null", so this check is what skips an explicit null slot.
						   if(jsonArray.get(0)!=null&&!(jsonArray.get(0).toString().equals("null"))){
		            		  // Each entry is parsed again from its text; a non-object entry such
		            		  // as "abc" throws JSONException, which is caught below and leaves
		            		  // the unset sides to be cleared.
		            		  JSONObject leftObject= new JSONObject(jsonArray.get(0).toString());
	                              String title = leftObject.optString("title");
	                              String imageUrl = leftObject.optString("image");
	                              String id = leftObject.optString("id");
	                              NavButtonItem navButtonItem= new NavButtonItem();
	                              navButtonItem.title= title;
	                              navButtonItem.image= imageUrl;
	                              navButtonItem.id= id;
	                              navButtonItem.side= ButtonSide.LEFT;
	                              webBrowserActivity.setNavButton(navButtonItem);
	                              
	                              leftSet=true;
		            	   }

		                      // Example: buttons [null, {"title":"Save","id":"s"}] skips the left
		                      // slot, sets a right button titled Save with id s, and the left side
		                      // is cleared below.
		                      if(jsonArray.length()>=2&&!(jsonArray.get(1).toString().equals("null"))){
		                           JSONObject rightObject= new JSONObject(jsonArray.get(1).toString());
		                           if(rightObject != null){
		                                String title = rightObject.optString("title");
		                                String imageUrl = rightObject.optString("image");
		                                String id = rightObject.optString("id");
		                                NavButtonItem navButtonItem= new NavButtonItem();
		                                navButtonItem.title= title;
		                                navButtonItem.image= imageUrl;
		                                navButtonItem.id= id;
		                                navButtonItem.side= ButtonSide.RIGHT;
		                                webBrowserActivity.setNavButton(navButtonItem);
		                                rightSet=true;
		                           }
		                      }
		                      
		                      
	            	   }catch (JSONException e1) {
	                         e1.printStackTrace();
	                    }
	            	   
	                }
	            	
		            	// Any side not set above, including both when "buttons" is missing or
		            	// empty, gets an item with a null id for that side.
		            	if(!leftSet){
		            		NavButtonItem navButtonItem= new NavButtonItem();
                            navButtonItem.id= null;
                            navButtonItem.side= ButtonSide.LEFT;
                            webBrowserActivity.setNavButton(navButtonItem);
		            	}
		            	if(!rightSet){
		            		NavButtonItem navButtonItem= new NavButtonItem();
                        	navButtonItem.id= null;
                            navButtonItem.side= ButtonSide.RIGHT;
                            webBrowserActivity.setNavButton(navButtonItem);
		            	}
					
					}catch(Exception e){
						e.printStackTrace();
						try{
							// getDeclaredMethod finds only methods declared in that exact class,
							// not inherited ones, so a subclass that merely inherits
							// setTitleButton is not matched.
							Method setTitleButton = context.getClass().getDeclaredMethod("setTitleButton", JSONObject.class, JsCallback.class) ; 
							Object[] parameters = new Object[] { data,callback };  
							setTitleButton.invoke(context, parameters); 
						}catch(Exception e1){  
							e1.printStackTrace();  
							Log.i("jsapi","反射调用出错："+e1.toString());
						}  

						// The original error is still sent even when the reflective call succeeds.
						if(callback!=null){
							callback.send(e.getMessage(), null);
						}
					}
				
		}
		
	};
	

	/**
	 * Adds, updates or deletes a calendar event for the page, chosen by the "type" field of the
	 * nested "data" object.
	 */
	private JsHandler operateCalendarHandler=  new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
		     JSONObject jsonObject=(JSONObject)data;
		     // A missing "data" object makes the next line throw before the try, so that error
		     // leaves handle instead of reaching the callback.
		     JSONObject calendarObject= jsonObject.optJSONObject("data");
		     int type=calendarObject.optInt("type");
		     String title=calendarObject.optString("title");
		     String description= calendarObject.optString("description");
		     // The same instant is used as start and end, so each event has zero length; the
		     // calendar provider reads these as epoch milliseconds.
		     long startTime=calendarObject.optLong("time");
		     String error=null;
		     try{
		         // Type 1 adds, 2 updates the events matching the title with new values, 3 deletes
		         // every event with the title; other values only log.
		         if(type==1){
		             CalendarHelper.addEvent(context, title, description, startTime, startTime);
		         }else if(type==2){
		             ContentValues values = new ContentValues();
		             values.put(CalendarContract.Events.TITLE, title);
		             values.put(CalendarContract.Events.DESCRIPTION, description);
		             values.put(CalendarContract.Events.DTSTART, startTime);
		             values.put(CalendarContract.Events.DTEND, startTime);
		             CalendarHelper.updateEventByTitle(context, values);
		         }else if(type==3){
		             CalendarHelper.deleteEventsByTitle(context, title);
		         }else{
		             Log.i("JSAPI","未知类型日历行程");
		         }
		     }catch(Exception e){
		             Log.i("JSAPI","未给予日历权限");
		             // Any failure, including a missing calendar permission, is kept as text and
		             // reported in the finally block.
		             error=e.toString();
		     }finally{
		         try{
		             if(callback!=null){
		                 // Replies once in every case: (null, "ok") on success, including an
		                 // unknown type, or (error, null) on failure.
		                 callback.send(error,error==null?"ok":null);
		             }
		         }catch(Exception e){
		             Log.i("JSAPI","时间转换出现问题");
		         }
		     }
		}
		
	};
	
	/**
	 * Reloads the activity's web view; success sends no reply.
	 */
	private JsHandler refreshHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			try {
					((WebBrowserActivity) context).refreshWebView();
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Closes the current web page; the dismissal is logged to file first so it is recorded even
	 * when the cast then fails.
	 */
	private JsHandler dismissModalHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			try {
				Logger.logToFile("JSAPI","in dismiss");
				((WebBrowserActivity) context).closeWebPage();
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Shows a native alert, confirm or text-input dialog and answers the page when the user closes
	 * it.
	 */
	private JsHandler dialogHandler= new JsHandler(){
		@Override
		public void handle(Object data, final JsCallback callback) {
			try{
				JSONObject dialogObject=(JSONObject)data;
                if(DebugFlags.logEnabled){
                       Log.i("JSAPI", "in dialog "+dialogObject.toString());
                }

                String title= dialogObject.optString("title");
                String msg= dialogObject.optString("message");
                String type= dialogObject.optString("type");
                // A payload that serializes to "{}" gets a fixed error dialog instead.
                if(dialogObject!=null&&!(dialogObject.toString().equals("{}"))){ 

                	 // Type matching is exact and case-sensitive; a non-empty payload with any
                	 // other type shows nothing and never replies.
                	 if(type.equals("alert")){
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(title);
                                 builder.setMessage(msg);
                                 builder.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog,   int whichButton) {
                                           dialog.dismiss();
                                           // Alert always answers (null, 0), and only after the
                                           // button is pressed, since the dialog cannot be
                                           // cancelled.
                                           callback.send(null, 0);
                                     }
                                });
                                 builder.setCancelable(false);
                                 builder.create();
                                 builder.show();
                	 }else if(type.equals("confirm")){
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(title);
                                 builder.setMessage(msg);
                                 builder.setPositiveButton("是",new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,   int whichButton) {
                                           dialog.dismiss();
                                           // Confirm answers 0 for the positive button and 1 for
                                           // the negative one.
                                           callback.send(null, 0);
                                     }
                                });
                                 builder.setNegativeButton("否",new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog,    int whichButton) {
                                           dialog.dismiss();
                                           callback.send(null, 1);
                                      }
                                 });
                                 builder.setCancelable(false);
                                 builder.create();
                                 builder.show();
                	 }else if(type.equals("input")){
                                // The input dialog uses its own layout, so the OK button and the
                                // cancel area are wired by hand below.
                                final View view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.dialog_input, null);
                                 final EditText et = (EditText)view. findViewById(ResourceIds.WidgetIds.dialg_input_edit);
                                 et.setFocusable(true);
                                 final Button btnOk=(Button)view. findViewById(ResourceIds.WidgetIds.btn_ok);
                                final LinearLayout linCancel=(LinearLayout)view. findViewById(ResourceIds.WidgetIds.ll_cancel);
                                final Dialog dialog = new Dialog(context);
                                dialog.requestWindowFeature(Window. FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                // The dialog is shown before its content and size are set; the
                                // width is then set to AppState.screenWidth and the height wraps
                                // the content.
                                dialog.show();
                                dialog.getWindow().setContentView(view);
                                WindowManager.LayoutParams p= dialog.getWindow().getAttributes();
                          p.width=(int) (AppState.screenWidth);
                                 p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                 dialog.getWindow().setAttributes(p);//设置生效玩
                                 // After 100 ms, on the timer's own thread, asks for the soft
                                 // keyboard on the field, then cancels the timer so its thread
                                 // ends.
                                 Timer timer = new Timer();
                                 timer.schedule( new TimerTask() {
                                           @Override
                                           public void run() {
                                                InputMethodManager inputManager = (InputMethodManager) et
                                                           .getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
                                                  inputManager.showSoftInput(et, 0);
                                                  timer.cancel();
                                           }
                                     }, 100);
                                 btnOk.setOnClickListener( new View.OnClickListener() {
                                      public void onClick(View view) {
                                           // The entered text is sent as the single reply, even
                                           // when it is empty.
                                           String s = et.getText().toString();
                                           callback.send(s);
                                           InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
                                            if (imm.isActive()) {
                                                imm.hideSoftInputFromWindow(
                                                     et.getApplicationWindowToken() , 0);
                                            }
                                            dialog.dismiss();
                                      }
                                });
                                // Cancel dismisses the dialog and hides the keyboard but never
                                // calls the callback, so the page gets no answer.
                                linCancel.setOnClickListener( new View.OnClickListener() {
                                     public void onClick(View view) {
                                          dialog.dismiss();
                                          InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
                                           if (imm.isActive()) {
                                                imm.hideSoftInputFromWindow(
                                                     et.getApplicationWindowToken() , 0);
                                           }

                                     }
                                });
                	 }

                }else{
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(title);
                         builder.setMessage(msg);
                        // The title and message set just above are replaced by fixed text, so the
                        // page's own title and message are not shown here.
                        builder.setTitle("JSAPI弹出框接口");
                         builder.setMessage("页面传入的参数不对");
                         builder.setPositiveButton(android.R.string.ok,
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog,   int whichButton) {
                                    dialog.dismiss();
                                    // The error reaches the page only after the user presses OK.
                                    String error = "页面传入的参数不对";
                                    callback. send(error, null);                                         
                             }
                        });
                         builder.setCancelable(false);
                         builder.create();
                         builder.show();
                }
                }catch(Exception e){
                        e.printStackTrace();
                        if(callback!=null){
                                callback.send(e.getMessage(), null);
                        }
                }

		}
		
	};
	
	/**
	 * Starts a photo capture or pick and returns the image to the page as a Base64 string.
	 */
	private JsHandler takePhotoHandler= new JsHandler(){
		@Override
		public void handle(Object data, final JsCallback callback) {
			
			try {
				JSONObject params= (JSONObject) data;
				if(DebugFlags.logEnabled){
					Log.i("JSAPI", "in tackphoto "+params.toString());
				}
				String title= params.optString("title");
				// The type is lower-cased, so "SelectPhoto" and "selectphoto" match alike; a
				// missing or unknown type falls through to takePhoto.
				String type = params.optString("type").toLowerCase();
				// Sent before the capture starts; the image itself is sent later with (null,
				// base64).
				callback.send(false);
				
				ActivityResultHelper helper = ActivityResultHelper.getInstance(context);
				if(type.equals("selectphoto")) {
					helper.selectPhoto();
				} else if(type.equals("singleshot")) {
					helper.singleShot();
				} else {
					helper.takePhoto();
				}
				
				// The listener is attached after the action is started and is the only path by
				// which the image reaches the page.
				helper.setListener(new PhotoListener() {

					@Override
					public void onFile(File file) {
						
					}

					@Override
					public void onBitmap(Bitmap bitmap) {
						String imageString = ImageUtils.bitmapToBase64(bitmap);
						callback.send(null, imageString);
					}
				});
				
				
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Replies with a user id and a session joined by "|"; both are empty here, so the reply is
	 * exactly "|".
	 */
	private JsHandler sessionHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String userId="";
			String session="";
			String sessionString= userId+"|"+session;
			
			try {
				callback.send(sessionString);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Replies with "session|md5(session + time + appKey)" built from the stored account session
	 * and the configured app key.
	 */
	private JsHandler appTokenHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String session=null;
			String time= null;
			// Without a stored account session both parts stay null, and string joining turns them
			// into the text "null" in the reply and the digest input.
			if(JsApiConfig.accountSession!=null){
				session= JsApiConfig.accountSession.session;
				time= JsApiConfig.accountSession.time;	
			}
			
			String key= JsApiConfig.getInstance().appKey;
			try {
				String appTokenString= session+"|"+Md5Utils.md5(session+time+key);
				callback.send(appTokenString);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Replies with the device id from DeviceUtils.
	 */
	private JsHandler udidHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String udid= DeviceUtils.getDeviceUuid(context);
			
			try {
				callback.send(udid);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Replies with the phone number from DeviceUtils, unchanged.
	 */
	private JsHandler mobileHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String phoneNumber= DeviceUtils.getPhoneNumber(context);
			
			try {
				callback.send(phoneNumber);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Replies with the readable name that NetworkUtils maps the current network type code to.
	 */
	private JsHandler netStatHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			String netType= NetworkUtils.NetworkTypeNames.getNetworkName(NetworkUtils.getNetworkType(context));
			
			try {
				callback.send(netType);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Reads this app's own package info and replies with its version name.
	 */
	private JsHandler versionHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			try {
				PackageManager pm = context.getPackageManager();
				String pkName = context.getPackageName();
				PackageInfo pinfo = pm.getPackageInfo(pkName,
						PackageManager.GET_CONFIGURATIONS);
				String versionName = pinfo.versionName;
				String versionNumber= String. valueOf(pinfo.versionCode);
				
				// For example a version name of 2.3 gives the reply "TT v2.3".
				String versionText="TT v" + versionName;
				
				callback.send(versionText);
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
		}
		
	};
	
	/**
	 * Sends false first and then keeps the callback in appearCallback, replacing any earlier one.
	 */
	private JsHandler setOnAppearHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			
			callback.send(false);
			appearCallback=callback;
			
		}
		
	};
	/**
	 * Works like setOnAppearHandler but stores into disappearCallback.
	 */
	private JsHandler setOnDisappearHandler= new JsHandler(){
		@Override
		public void handle(Object data, JsCallback callback) {
			callback.send(false);
			disappearCallback=callback;
		}
		
	};
	
	/**
	 * Saves an image from the page into the gallery, given either as a PNG data URL or as a
	 * location that ImageLoadTask loads.
	 */
	private JsHandler saveToPhotoLibraryHandler= new JsHandler(){
		@Override
		public void handle(Object data, final JsCallback callback) {
			
			try {
				
				
				JSONObject jsonObject=(JSONObject)data;
				String title= jsonObject.optString("title");
				String message= jsonObject.optString("message");
				String image= jsonObject.optString("image");
				
				// An empty or missing "image" does nothing and sends no reply.
				if(!TextUtils.isEmpty(image)){
					// Only the exact PNG data-URL prefix is decoded inline; for example a
					// "data:image/jpeg;base64," string goes to ImageLoadTask instead.
					if(image.startsWith("data:image/png;base64,")){
			    		 
			    		 String imageStr= image.replace("data:image/png;base64,", "");
			    		 
			    		 // A string that does not decode to a bitmap gets an error reply and is
			    		 // not saved.
			    		 Bitmap bitmap= ImageUtils.base64ToBitmap(imageStr);
			    		 
			    		 if(bitmap!=null){
							ImageUtils.saveToGallery(context, bitmap);
							callback.send("save ok");
							((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
								}
							});
							

			    		 }else{
			    			 callback.send("can't convert base64 to bitmap", null);
			    			 ((Activity)context).runOnUiThread(new Runnable(){
									@Override
									public void run() {
									}
								});
			    			 
			    		 }
			    		 
					}else{
						
						// The load runs as an asynchronous task, so "save ok" comes later from
						// onBitmapReady, after handle has already returned.
						ImageLoadTask imageLoadTask = new ImageLoadTask(context);
						imageLoadTask.setCallback(new ImageLoadTask.BitmapCallback(){
							@Override
							public void onBitmapReady(Bitmap bitmap) {
								ImageUtils.saveToGallery(context, bitmap);
								callback.send("save ok");
								((Activity)context).runOnUiThread(new Runnable(){
									@Override
									public void run() {
									}
								});
								
							}
							
						});
						imageLoadTask.execute(image);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				if(callback!=null){
					callback.send(e.getMessage(), null);
				}
			}
			
			
		}
		
	};
}
