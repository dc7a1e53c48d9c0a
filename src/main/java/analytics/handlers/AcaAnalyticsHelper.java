/*
 * Turns each ACA state-change event into one analytics hit. The state's ordinal picks an event
 * action and a success flag. The profile and error fields are lower-cased into an encoded request
 * string that becomes the hit label. The flag decides whether the activation custom dimension
 * reports act=1 with a credential type, or act=0 with src=aca. Other event types are ignored, and
 * any exception while building the hit is logged instead of sent.
 */
package analytics.handlers;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMEvent;

import aca.registration.AcaResponse.AcaErrorResponse;
import aca.registration.AcaResponse.AcaUserProfile;
import app.analytics.ClientParam;
import app.analytics.ClientTracker;
import app.analytics.HitCategory;
import app.device.state.Logger2;
import app.wlan.types.IpAssignment;
import lib.common.util.format.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

public class AcaAnalyticsHelper implements AnalyticsHandler
{
    /**
     * Category shared by every hit this class sends, fixed once at class load from the ACA hit
     * category.
     */
    public static final String acaCategory = HitCategory.ACA.toString().toLowerCase();

    public static AcaAnalyticsHelper instance;
    public ClientTracker tracker;

    public AcaAnalyticsHelper(ClientTracker tracker)
    {
        this.tracker = tracker;
    }

    public void handleEvent(OMEvent event)
    {
        OMAcaStateChangeEvent acaEvent;
        if (event instanceof OMAcaStateChangeEvent)
        {
            acaEvent = (OMAcaStateChangeEvent)event;
            try
            {
                AcaUserProfile userProfile = acaEvent.getPayload().profile;
                AcaErrorResponse error = acaEvent.getPayload().errorResponse;

                // Every hit counts once.
                long eventValue = 1;

                String eventType;
                int result;

                // Event type and result by the position of the ACA state
                switch (acaEvent.stateType.ordinal())
                {
                    case 0:
                        eventType = "success";
                        // A result of 1 selects the act=1 branch below; for example, ordinal 3
                        // sends action nonaca with act=1 and a credtype.
                        result = 1;
                        break;

                    case 1:
                        eventType = "deactivated";
                        result = 0;
                        break;

                    case 2:
                        eventType = "aca_user_suspended_deativated";
                        result = 0;
                        break;

                    case 3:
                        eventType = "nonaca";
                        result = 1;
                        break;

                    case 4:
                        eventType = "aca_reissue_success";
                        result = 1;
                        break;

                    // Ordinals past 4 send an empty action with result 0, so they are reported the
                    // same way as a deactivated state.
                    default:
                        eventType = "";
                        result = 0;
                        break;
                }

                Logger2.i("OM.AcaAnalyticsHelper", "sendACAMigrationAnalytics action:", eventType);

                // Each value is lower-cased, so a null profile, error response or field throws
                // NullPointerException and lands in the catch, sending nothing; HashMap gives no
                // fixed key order in the encoded string.
                Map<String,String> acaParam = new HashMap<String,String>();

                acaParam.put("acareq", userProfile.activationState.toString().toLowerCase());
                acaParam.put("acaresp", error.errorDescription.toLowerCase());
                acaParam.put("guid", userProfile.getGuid().toLowerCase());
                acaParam.put("emailid", userProfile.getEmailaddress().toLowerCase());
                acaParam.put("compid", userProfile.getCustomerid().toLowerCase());
                acaParam.put("dialerid", userProfile.getDialerId().toLowerCase());
                acaParam.put("profileId",userProfile.getProfileid().toLowerCase());
                acaParam.put("httperror",error.getError().toLowerCase());
                acaParam.put("httprespcode", error.getHttpResponseCode().toLowerCase());

                String acaReqParams = ParamEncoder.encodeMap(acaParam);

                Map<String,String> actParams = new HashMap<String,String>();

                if(result != 0)
                {
                    actParams.put("act","1");
                    // Stays empty when detail matches none of the three assignments, so credtype
                    // is still sent but blank.
                    String acaMigar = "";
                    if (acaEvent.detail == IpAssignment.AUTO_ASSIGNED)
                    {
                        acaMigar = "auto_assigned";
                    }
                    else if (acaEvent.detail == IpAssignment.ACA_MIGRATED)
                    {
                        acaMigar = "aca_migrated";
                    }
                    else if (acaEvent.detail == IpAssignment.MANUAL_ASSIGNED)
                    {
                        acaMigar = "manual_assigned";
                    }

                    actParams.put("credtype",acaMigar);
                } else {

                        // Deactivated, suspended and unknown states report act=0 with source aca
                        // and no credtype.
                        actParams.put("act","0");
                        actParams.put("src","aca");
                }

                String acaActParams = ParamEncoder.encodeMap(actParams);


                // The dimension carries act with credtype or src, the action is the state name and
                // the label is the encoded profile and error fields.
                tracker.sendCustomDimensionWithEvent(ClientParam.Activation_Params.value, acaActParams, acaCategory.toLowerCase(), eventType, acaReqParams, eventValue);
            }
            catch(Exception e)
            {
                // Only the exception message is logged, and that message can be null.
                Logger2.e("OM.AcaAnalyticsHelper", e.getMessage());
            }
        }
    }

}
