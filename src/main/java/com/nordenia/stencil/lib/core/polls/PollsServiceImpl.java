/*
 * Keeps a local copy of polls in step with one content feed, and sends the user's answers back as
 * messages. The constructor reads configuration and registers the module, prepare() works out the
 * polls feed id and hooks up a listener, and notifyLogin() records the subscriber and makes sure
 * that feed is subscribed. Content changes for that feed are turned into insert, update or delete
 * operations on the polls and options tables. Reads, answers and read markers all depend on the
 * subscriberId field that login or the first findPolls() call sets.
 */
package com.nordenia.stencil.lib.core.polls;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.database.PollsDAO;
import com.nordenia.stencil.lib.core.database.PollsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PollsServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements PollsService {

	private static final Logger LOG = LoggerFactory.getLogger(PollsServiceImpl.class);

	/**
	 * Passed to the Module superclass as this module's priority with the director.
	 */
	private static final int PRIORITY = 1;

	private static final String SUFFIX_POLLS = "_Polls";
	
	@Inject
	private FeedingModuleManager feedingModuleManager;
	
	@Inject
	private MessagingModuleManager messagingModuleManager;
	
	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private Context context;
	
	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper; 
	
	/**
	 * Stays null until prepare() runs, and until then isPollsFeed() matches no feed.
	 */
	private String pollsFeedId;
	
	/**
	 * Set by notifyLogin(), or lazily by findPolls(). deletePoll, answerPoll and markPollAsReaded
	 * read it to scope read markers to this subscriber.
	 */
	private String subscriberId;
	
	private boolean autoAcceptOnDemand;
	
	@Inject
	private AuthenticatorService authenticatorModule;
	
	
	/**
	 * Serves both as the message type prefix for answers and as the key used to pick the
	 * subscribed account in getCurrentMemberId().
	 */
	private final String configAccountCode;

	private final String configFeedPrefix;
	public static final String POST_POLL_ANSWER = "PostPollAnswer";
	public static final String DOMAIN = "StencilPolls";
	
	
	
	
	@Inject
	private Executor executor;
	
	@Inject
	public PollsServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);

		// Registers with the director before the fields below are assigned, so the director holds
		// a reference to a module that is not yet fully built.
		director.addModule(this);
		
		this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		this.configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		
		// Boolean.valueOf is true only for the text "true" in any case. Any other resource text,
		// such as "1", leaves auto-accept off.
		this.autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
	}

	@Override
	public void prepare() {
		// The lite content module must be registered with the library before its service is asked
		// for and given a listener.
		mobileLibraryManager.registerModule(liteContentMModuleManager);

		PollsListener pollsListener = new PollsListener(this);
		liteContentMModuleManager.getLiteContentMService()
				.registerLiteContentMListener(pollsListener);
		
		// The feed name is the configured prefix plus "_Polls". A prefix "X" gives "X_Polls",
		// which FeedUtil.name2Id then maps to the id that incoming feed ids are compared with.
		String feedName = new StringBuilder(String.valueOf(this.configFeedPrefix)).append(SUFFIX_POLLS).toString();
		pollsFeedId = FeedUtil.name2Id(feedName);

	}

	@Override
	public void executePoissonPill(String subscriberId) {
	}
	
	@Override
	public void notifyLogin(String subscriberId) {
		this.subscriberId=subscriberId; 
		FeedVOList subscribedAssetFeedList; 
		// If the subscribed feeds can't be fetched, an empty list stands in. The polls feed then
		// counts as unsubscribed, so a subscribe command is queued anyway.
		try{
			subscribedAssetFeedList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		}catch(LeapException ex){
			subscribedAssetFeedList=new FeedVOList(); 
		}
		if(!FeedUtil.isFeedIdSubscribed(pollsFeedId, subscribedAssetFeedList)) {
			subscribeToFeed(pollsFeedId, "Document");
		}
	}

	private void subscribeToFeed(String feedId, String type) {
		FeedServiceSync feedService = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(feedService, feedId, type);
		// The subscription is queued on the executor rather than done on the calling thread.
		executor.add(subscribeCmd);
	}

	public void receiveOnDemandContent(FeedVO feed) {

		String feedId = feed.getIdFeed();

		// On-demand content is downloaded only for the polls feed and only when auto-accept is
		// configured on. Any other feed is ignored here.
		if (isPollsFeed(feedId) && autoAcceptOnDemand) {

			FeedServiceSync feedService = feedingModuleManager.getFeedService();
			LOG.debug("Activation to feed '{}' successful", feedId);
			try {
				feedService.downloadOnDemandFeed(feedId, true, feed.getType());

			} catch (LeapException e) {
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}
		}

	}

	void receiveChange(FeedEntryLiteContentMVO feedEntry) {
		
		if(isPollsFeed(feedEntry.getFeedId())){
			
			AssetContentVO asset = feedEntry.getDocumentContent();
			String assetId = asset.getAssetId();
			String filePath = asset.getContentPath();
			String []acls = asset.getAcl();
			// ACL entries and clearances are flattened into strings where each entry is followed
			// by ';'. ["a","b"] gives "a;b;", and an empty array gives "".
			String acl="";
			String []clearances = asset.getClearances();
			String clearance="";
			int sizeACL = acls.length;
			for(int i=0; i< sizeACL;i++){
				acl +=acls[i]+";";
			}
			int sizeClearance = clearances.length;
			for(int i=0; i< sizeClearance;i++){
				clearance +=clearances[i]+";";
			}
			
			JSONObject json;
			// 0 = insert, 1 = update, 2 = delete
			switch (asset.getAction()) {
			case 0:
				json = readDocument(filePath);
				loadInsertPoll(assetId, json,acl,clearance);
				break;
			case 1:
				json = readDocument(filePath);
				loadUpdatePoll(assetId, json,acl,clearance);
				break;	
			case 2:
				deletePoll(assetId,subscriberId);
				break;
			// Action codes other than 0, 1 and 2 are ignored.
			default:
				
			}
		}
	}
	
	
	private void loadInsertPoll(String assetId, JSONObject jsonPolls,String acl,String clearances){
		
		ContentValues values = new ContentValues();
		StencilContentUri creator = new StencilContentUri(context);
		String id;
		try {
			// Any missing key or wrong type throws JSONException and ends the method. The poll row
			// and any options inserted before that point stay in place.
			id = jsonPolls.getString("Id");
			values.put("assetid", assetId);
			values.put("id", id);
			values.put("body", jsonPolls.getString("Body"));
			values.put("expiresat", getDateLong(jsonPolls.getString("ExpiresAt")));
			values.put("multiplechoice", jsonPolls.getInt("MultipleChoice"));
			values.put("publishedat", getDateLong(jsonPolls.getString("PublishedAt")));
			values.put("startat", getDateLong(jsonPolls.getString("StartAt")));
			values.put("subject", jsonPolls.getString("Subject"));
			values.put("updatedat", getDateLong(jsonPolls.getString("UpdatedAt")));
			values.put("acl", acl);
			values.put("clearences", clearances);
			context.getContentResolver().insert(creator.getPollsUri(), values);
			/*insert options*/
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
			for(int i = 0; i < jsonArrayOptions.length(); i++ ){
				
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
				ContentValues valuesPollOption = new ContentValues();
				// Each option links to its poll through the poll's own "Id". It also carries the
				// asset id, so deletePoll can remove it by asset alone.
				valuesPollOption.put("pollid", id);
				valuesPollOption.put("id", jsonOption.getString("Id"));
				valuesPollOption.put("body", jsonOption.getString("Body"));
				valuesPollOption.put("assetid", assetId);
				valuesPollOption.put("sequence", jsonOption.getInt("Sequence"));
				// The JSON boolean is stored as 1 or 0 in the showTextBox column.
				if(jsonOption.getBoolean("ShowTextBox")){
					valuesPollOption.put("showTextBox", 1);
				}
				else{
					valuesPollOption.put("showTextBox", 0);
				}
				context.getContentResolver().insert(creator.getPollsOptionUri(), valuesPollOption);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadUpdatePoll(String assetId, JSONObject jsonPolls,String acl,String clearances){
		
		ContentValues values = new ContentValues();
		StencilContentUri creator = new StencilContentUri(context);
		String id;
		try {
			// The poll id is only used as the match key and is not rewritten. The row to change is
			// found by "id" rather than by asset id.
			id = jsonPolls.getString("Id");
			values.put("assetid", assetId);
			values.put("body", jsonPolls.getString("Body"));
			values.put("expiresat", getDateLong(jsonPolls.getString("ExpiresAt")));
			values.put("multiplechoice", jsonPolls.getInt("MultipleChoice"));
			values.put("publishedat", getDateLong(jsonPolls.getString("PublishedAt")));
			values.put("startat", getDateLong(jsonPolls.getString("StartAt")));
			values.put("subject", jsonPolls.getString("Subject"));
			// UpdatedAt is optional on update, unlike insert, and a missing value is stored as 0.
			if(jsonPolls.has("UpdatedAt")){
				values.put("updatedat", getDateLong(jsonPolls.getString("UpdatedAt")));
			}
			else{
				values.put("updatedat", 0);
			}
			values.put("acl", acl);
			values.put("clearences", clearances);
			String WHERE_POLLS = "id=?";
			String [] whereArgs = new String[]{id};
			context.getContentResolver().update(creator.getPollsUri(), values, WHERE_POLLS, whereArgs);
		
			
			/*update options*/
	
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
			for(int i = 0; i < jsonArrayOptions.length(); i++ ){
				
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
				ContentValues valuesPollOption = new ContentValues();
				String idPollOption = jsonOption.getString("Id");
				valuesPollOption.put("pollid", id);
				valuesPollOption.put("id", idPollOption);
				valuesPollOption.put("body", jsonOption.getString("Body"));
				valuesPollOption.put("assetid", assetId);
				valuesPollOption.put("sequence", jsonOption.getInt("Sequence"));
				if(jsonOption.getBoolean("ShowTextBox")){
					valuesPollOption.put("showTextBox", 1);
				}
				else{
					valuesPollOption.put("showTextBox", 0);
				}
				// Options are matched by poll id and option id. An option in the JSON that has no
				// stored row changes nothing. A stored option absent from the JSON is left as is.
				String WHERE_POLLOPTION = "pollid=? AND id=?";
				String [] whereArgsOption = new String[]{id, idPollOption};
				context.getContentResolver().update(creator.getPollsOptionUri(), valuesPollOption, WHERE_POLLOPTION, whereArgsOption);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polls and options are removed by asset id. Read markers are matched by the ids of the
	 * asset's polls and by the given subscriber.
	 */
	private void deletePoll(String assetId, String subscriberId){
		
		// The subquery finds poll ids through the polls table, so the read markers must be deleted
		// before the polls rows below. If the order were reversed, the subquery would match
		// nothing.
		String WHERE_POLLSREADED = ReadedTableInfo.POLL.getEntityIdAttribute()+" IN (SELECT id FROM polls WHERE assetid=?)"+
		" AND " + ReadedTableInfo.POLL.getSubscriberIdAttribute()+"=?";
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		db.delete(ReadedTableInfo.POLL.getTableName(), 
				 WHERE_POLLSREADED, 
				 new String [] {assetId,subscriberId});
		StencilContentUri uri = new StencilContentUri(context);
		context.getContentResolver().delete(uri.getPollsUri(), "assetid=?", new String[]{assetId});
		context.getContentResolver().delete(uri.getPollsOptionUri(), "assetid=?", new String[]{assetId});
	}
	
	/**
	 * Parses "/Date(ms-hhmm)/" strings. With a '-' or '+', the offset after it is ignored, as the
	 * milliseconds are already UTC: "/Date(1000-0500)/" gives 1000. Without either, the trailing
	 * ")/" is dropped: "/Date(1000)/" gives 1000. The literal "null" gives 0.
	 */
	private long  getDateLong(String date){
		 
		long item_date=0;
		String dateFormat = "";
		if (!(date.equals("null"))) {
			// The later of '-' and '+' marks where the millisecond part ends. The text from just
			// after '(' up to that point is parsed.
			int dIndex = Math.max(date.indexOf("-"), date.indexOf("+"));
			if (dIndex != -1) {
				dateFormat = date.substring(date.indexOf("(") + 1, dIndex);
				// A non-numeric millisecond part throws NumberFormatException, which is not caught
				// here.
				long longDate = Long.valueOf(dateFormat);
			
				item_date = longDate;
			
			} else {
				
				dateFormat = date.substring(date.indexOf("(") + 1, date
						.length() - 2);
			
				item_date = Long.valueOf(dateFormat);
			}
		}
		return item_date;
	}

	@Override
	public boolean answerPoll(Poll poll, List<String> optionIds,List<PollOptionAnswer> optionsAnswer) {

		// Keeps the current time within 0..4294967295, the low 32 bits, as the seed for the
		// message id.
		long guid_low = System.currentTimeMillis() % 4294967296L;
		String newID  = new GUID(guid_low).toString();
		
		JSONArray optionIdsArray = new JSONArray();
		for (String optionsId : optionIds) {
			optionIdsArray.put(optionsId);
		}
		
		JSONArray optionAnswerArray = new JSONArray();
		// If one option answer fails to build, it is still appended, possibly without both fields.
		for (PollOptionAnswer pollOptionAnswer : optionsAnswer) {
			JSONObject jsonOptionsAnswer = new JSONObject();
			try {
				jsonOptionsAnswer.put("OptionId", pollOptionAnswer.id);
				jsonOptionsAnswer.put("Body", pollOptionAnswer.body);
			} catch (JSONException e) {
				LOG.error("answerPoll: exception parsing json: {}",e.getMessage());
			}
			optionAnswerArray.put(jsonOptionsAnswer);
		}
		
		// The payload holds PollId, a /Date(...)/ timestamp, the member's CorporateId (empty if
		// none is found), the chosen option ids, and the free-text answers per option.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PollId", poll.id);
			jsonObject.put("PostedAt", createPostedAt());
			jsonObject.put("CorporateId",getCurrentMemberId());
			jsonObject.put("OptionIds",optionIdsArray);
			jsonObject.put("PollOptionAnswers",optionAnswerArray);
			
			//Send the message
			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(newID);
			subscriberMessageVO.setMessageType(configAccountCode+POST_POLL_ANSWER);
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			// org.json escapes '/' as "\/". Stripping backslashes turns the PostedAt value back
			// into "/Date(...)/", and it also removes every other backslash in the content.
			subscriberMessageVO.setContent(jsonObject.toString().replace("\\", ""));
			subscriberMessageVO.setPostedAt(new Date());
			// The service is cast to MessagingServiceImpl, so a different implementation would
			// fail here with ClassCastException.
			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			messagingService.sendMessage(subscriberMessageVO); 
			
			//Mark the poll as readed
			SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
	        ReadedDAO readedDAO = new ReadedDAOImpl(db);
	        readedDAO.markAsReaded(ReadedTableInfo.POLL, poll.id, subscriberId);
	        
	        return true;
		} catch (JSONException e) {
			LOG.error("answerPoll: exception parsing json: {}",e.getMessage());
		} catch (LeapException e) {
			LOG.error("sendMessageFailed: {}",e.getDescription());
		}
		
		return false;
	}

	private JSONObject readDocument(String filePath) {
		JSONObject json = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader bufferedReader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without separators. This is harmless for JSON structure,
				// because line breaks between tokens are only whitespace.
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				String msg = sb.toString();
				bufferedReader.close();
				json = new JSONObject(msg);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Null when the file is absent or cannot be read or parsed. Callers pass this straight
		// into the load methods.
		return json;
	}
	
	private boolean isPollsFeed(String feedId) {
		// Uses an exact, case-sensitive match against the id computed in prepare().
		return feedId.equals(pollsFeedId);
	}

	@Override
	public Poll findPolls() {


		
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        PollsDAO pollsDAO = new PollsDAOImp(db);
        
    	ClearanceLevelVOList  clearances = new ClearanceLevelVOList();

        try {
        	// If no login has set the subscriber yet, the current profile's subscriber id is
        	// cached for later calls.
        	if(subscriberId == null){
        		subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().getSubscriberId();
        	}
        	// If either lookup fails, the query still runs with an empty clearance list and
        	// whatever subscriberId holds.
        	clearances = authenticatorModule.getClearances();
        		
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return pollsDAO.findPolls(subscriberId,clearances);

	}

	public void markPollAsReaded(String pollId, String assetId) {
		
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        // The read marker is keyed only by poll id and the cached subscriber. The asset id
        // parameter plays no part.
        readedDAO.markAsReaded(ReadedTableInfo.POLL, pollId, subscriberId);
		
	}
	
	private String createPostedAt() {
		Date now = new Date();
		// The "Z" pattern gives the local offset, such as "+0100", so 1000 ms becomes
		// "/Date(1000+0100)/". This is the form getDateLong() reads back by dropping the offset.
		SimpleDateFormat sdf = new SimpleDateFormat("Z");// Z = utc offset
		String timeZone = sdf.format(now);
		long milliseconds = now.getTime();
		String postedAt = "/Date(" + Long.toString(milliseconds) + timeZone + ")/";
		return postedAt;
	}
	private String getCurrentMemberId(){
		
		String memberId = "";
		try {
			ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
			// The first account whose code equals configAccountCode supplies the corporate id. If
			// there is no match or the profile lookup fails, the result is "".
			for (int i = 0; i < suscribedAccountVOList.size(); i++) {
				
				SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(i);
				if (suscribedAccountVO.getAccountCode().equals(configAccountCode)) {
					memberId = suscribedAccountVO.getCorporateId();
					break;
				}
			}
		} catch (LeapException e) {
			return memberId;
		}

		return memberId;
		
	}
}
