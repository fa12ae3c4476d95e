/*
 * Builds and queries the set of VOD timed-text providers for one media reader. init stores the
 * reader and context. initializeTimedTextProviders then runs three stages: build the providers
 * named in the application's list, keep those that pass supportsInterface for supportedInterface,
 * then keep those that can provide timed text. It installs the result through
 * setTimedTextProviders. Later calls index every installed provider, or map each caption language
 * ID to one provider, capped at maximumLanguagesSupported. Subclasses decide through
 * shouldCreateTimedTextProvider which configured providers get built.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate{

	
	private static final Class<VODTimedTextDelegateBase> logClass = VODTimedTextDelegateBase.class;
	
	
	/**
	 * Installed providers. setTimedTextProviders replaces this list with a new one, and the query
	 * methods lock on whichever list is current while they iterate.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	
    protected IMediaReader mediaReader;
    protected TimedTextMediaReaderContext ctx;
    /**
     * When this is empty, each provider's first supported language is used. When it is non-empty,
     * it is parsed into language IDs and matched like a request.
     */
    protected String captionDefaultLanguages = "";
    /**
     * Caps the number of languages in both selection paths. With the default of 1, only the first
     * language that gets a provider is returned.
     */
    protected int maximumLanguagesSupported = 1;
    protected boolean debugLanguageSelection = false;
    protected boolean debugProviderDetermination = false;
    /**
     * Class passed to each provider's supportsInterface check during the filter stage; its name
     * also appears in that stage's debug logs.
     */
    protected Class<?> supportedInterface = null;
    
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextMediaReaderContext){
		this.mediaReader = mediaReader;		
		this.ctx = timedTextMediaReaderContext;
		
   	}
   
   /**
    * Each stage runs only if the previous one produced a non-empty list. Otherwise an empty list
    * is installed, so the provider list is replaced on every call, even when nothing qualifies.
    */
   public void initializeTimedTextProviders(){
	   
	   List<IVODTimedTextProvider> newProviders = new ArrayList<IVODTimedTextProvider>();
	   
	   {
		   List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		   if ( availableProviders != null && !availableProviders.isEmpty() ){
			   List<IVODTimedTextProvider> providersThatSupportInterfaces = findProvidersThatSupportInterface(availableProviders);
			   if ( providersThatSupportInterfaces != null && !providersThatSupportInterfaces.isEmpty() ){
				   newProviders = narrowAndOrderProviders(providersThatSupportInterfaces);
			   }
		   }
		   
	   }
	   
	   setTimedTextProviders(newProviders);
	   
   }
	   
   
   
   /**
    * Splits the application's provider list string and trims each name. It skips blank names,
    * names with no definition in the vhost's timed-text configuration and names the subclass
    * rejects, then keeps each non-null instance from the factory. An exception ends the scan with
    * a warning, and the providers built before it are still returned.
    */
   protected List<IVODTimedTextProvider> findAvailableProviders(){
	   
	   List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();

	   try{

		   
		   // A missing context, application instance, list string or vhost gives an empty list
		   // rather than an error.
		   if ( ctx != null && ctx.appInstance != null ){
        		
			   String providerNamesStr = ctx.appInstance.getVODTimedTextProviderList();
			   if ( providerNamesStr != null && providerNamesStr.length() > 0) {
			
				   IVHost vhost = ctx.appInstance.getVHost();
				   if (vhost != null){
			
					   TimedTextProviderConfiguration timedTextConfig = vhost.getTimedTextProviderConfig();
			
			
					   // parse the selected Providers		   
					   providerNamesStr = providerNamesStr.replace("", "");
					   providerNamesStr = providerNamesStr.replace("", "");
					   String providerNames[] = providerNamesStr.split(Base64.indexOf(-55 - -58, ""));
					   for (int i = 0; i < providerNames.length; i++){
						   String providerName = providerNames[i].trim();
						   if ( providerName.length() <= 0 ) { continue; }
    			
						   VODTimedTextProviderItem itemDef = timedTextConfig.getVODTimedTextProviderDef(providerName);    		
    			
						   if ( itemDef == null || shouldCreateTimedTextProvider(providerName, itemDef) == false ){
							   continue;
						   }
    			
						   IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(this.mediaReader, this.ctx, itemDef);
						   if ( provider != null ){
							   availableProviders.add(provider);
						   }

					   }
				   }
			   }
		   }
    			

	   } catch (Exception e){
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(179 / 34, "")+e.getMessage());
	   }
	   


	   if ( debugProviderDetermination ){
		   if ( availableProviders.isEmpty() ){
			   WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 7 + 81),
					   Base64.indexOf(1023 / 197, ""),
					   getContext()));
		   } else {
			   WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 1095 / 222),
					   JSON.split("", 25 - -8),
					   getContext(),
					   describeProviders(availableProviders)));
		   }   
	   }
	   
	   
	   return availableProviders;

   }

   
   
   
   /**
    * Supplies the stream's context string for log lines, or an empty string when there is no
    * context or stream.
    */
   protected String getContext(){
	   if ( ctx != null && ctx.stream != null){
		   return ctx.stream.getContextStr();
	   }
	   return "";
   }
   
       
   /**
    * Keeps the providers for which supportsInterface returns true, in the order they arrived.
    */
   protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers){
	   
	   List<IVODTimedTextProvider> providersThatSupportInterface = new ArrayList<IVODTimedTextProvider>();

	   for( IVODTimedTextProvider provider : providers){
		   if ( provider.supportsInterface(supportedInterface) ){
			   providersThatSupportInterface.add(provider);
		   }
	   }
	   
	   
	   if ( debugProviderDetermination ){
		   if ( providersThatSupportInterface.isEmpty() ){
			   WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(122 - 26, ""),
					   JSON.split("", 39 * 5),
					   getContext(),
					   supportedInterface.getName()));
		   } else {
			   WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 108 - 60),
					   Base64.indexOf(891 / 215, ""),
					   getContext(),
					   supportedInterface.getName(),
					   describeProviders(providersThatSupportInterface)));
		   }   
	   }

	   
	   return providersThatSupportInterface;

   }
   
   
   /**
    * Only filters on canProvideTimedText. It does not reorder, so the final order is the order of
    * the configured name list.
    */
   protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providersThatSupportInterface){
	   
	   List<IVODTimedTextProvider> narrowOrderdedProviders = new ArrayList<IVODTimedTextProvider>();
	   
	   for( IVODTimedTextProvider provider : providersThatSupportInterface){
		   if ( provider.canProvideTimedText() ){
			   narrowOrderdedProviders.add(provider);
		   }
	   }
	   
	   
	   if ( debugProviderDetermination ){
		   if ( narrowOrderdedProviders.isEmpty() ){
			   WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(95 + 105, ""),
					   Base64.indexOf(250 / 68, ""),
					   getContext()));
		   } else {
			   WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 37 * 43),
					   JSON.split("", 10 - 2),
					   getContext(),
					   describeProviders(narrowOrderdedProviders)));
		   }   
	   }
	   
	   
	   return narrowOrderdedProviders;

   }   

   
   /**
    * Returns a fixed text for a null or empty list. Otherwise it joins the provider names with
    * StringUtils.toStringList.
    */
   private final String describeProviders(List<IVODTimedTextProvider> providers){
	   
	   if ( providers == null ){
		   return JSON.split("", -15 - -50);
	   } else if ( providers.size() == 0){
		   return JSON.split("", 24 + 64);
	   }
	   String[] providerNames = new String[providers.size()];
	   
	   for(int i=0; i<providers.size(); i++){
		   providerNames[i] = providers.get(i).getName();
	   }
	   
	   return ""+StringUtils.toStringList(providerNames)+"";
	   
   }
   
   
   /**
    * Subclass hook that decides, per configured name and definition, whether a provider instance
    * is built at all.
    */
   protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem itemDef);

	
	
	
	@SuppressWarnings("null")
	@Override
	public void indexTimedText(){

		
		// Providers are indexed one at a time. A failure in one is logged with its stack trace and
		// does not stop the remaining providers.
		synchronized(providers){
			
			if ( providers == null || providers.isEmpty() ){
				return;
			}
			
			IVODTimedTextProvider provider;
			
			for(Iterator<IVODTimedTextProvider> it=providers.iterator(); it.hasNext(); ){

				provider = it.next();
				
				try {
					provider.indexTimedText();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 3 * 45),
							JSON.split("", 515 / 109),
							getContext(),e.getMessage()),e);
				}

			}
		}
		
		
	}	
	
	
	
	/**
	 * Copies the caller's elements into a fresh list, so later changes to the argument do not
	 * reach this delegate. A null argument makes addAll throw.
	 */
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers) {
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
		
	}

	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders() {
		// Returns the live internal list, not a copy.
		return providers;
	}	

	/**
	 * Returns a new list of the providers that are instances of clazz, in installed order.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> clazz) {
		
		List<IVODTimedTextProvider> capableProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized(providers){
			
			for( IVODTimedTextProvider provider : providers){
				if ( clazz.isInstance(provider) ){					
					capableProviders.add(provider);
				}
			}
		}
		
		return capableProviders;
	}

	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> clazz, String languageID) {

		List<IVODTimedTextProvider> capableProviders = new ArrayList<IVODTimedTextProvider>();
				
		synchronized(providers){
			
			for( IVODTimedTextProvider provider : providers){
				if ( clazz.isInstance(provider) && provider.supportsLanguage(languageID)){					
					capableProviders.add(provider);
				}
			}
			
			
		}
		
		return capableProviders;
	}	
	
	
	
	/**
	 * Precedence is request languages first, then the empty-default rule (each provider's first
	 * language), then the parsed default list. Example for the empty-default rule with providers
	 * A[en,fr], B[en], C[es] and a cap of 2: A gives en, B is skipped because en is taken, C gives
	 * es, and the cap stops the loop with {en=A, es=C}. That branch keeps provider order, while
	 * the language-list branches return keys sorted by ID.
	 */
	public Map<String,IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> clazz){

		Map<String,IVODTimedTextProvider> languagesProviders = new LinkedHashMap<String,IVODTimedTextProvider>();

		List<IVODTimedTextProvider> capableProviders = getTimedTextProviders(clazz);
		if ( capableProviders == null || capableProviders.isEmpty() ){
			if ( debugLanguageSelection ){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-16 - -26, ""),							
						Base64.indexOf(492 / 97, ""), getContext()));			
			}
			return languagesProviders;
			
		} else {
			
			if ( debugLanguageSelection ){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(264 / 47, ""),
						Base64.indexOf(21 * 47, ""), getContext(),
						describeProviders(capableProviders)));			
			}
			
			
		}
		
		
		// Languages named in the request take precedence over any configured defaults.
		if ( request != null  && !CollectionUtils.isEmpty(request.getLanguageIDs()) ){ 
			
			List<String> languageIDs = request.getLanguageIDs();

			
			if ( debugLanguageSelection ){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1548 / 247, ""),
						JSON.split("", 82 + 113),
						getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));			
			}

			return selectProvidersByLanguage(languageIDs, clazz);
			
		} else if ( "".equals(captionDefaultLanguages) ){ 
			
			if ( debugLanguageSelection ){
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", -7 - 27),
						Base64.indexOf(1366 / 248, ""), getContext(), captionDefaultLanguages ));			
			}
			
			for(Iterator<IVODTimedTextProvider> it=capableProviders.iterator(); it.hasNext(); ){
				
				IVODTimedTextProvider provider = it.next();

				List<String> languages = provider.getSupportedLanguageIDs();
				if ( languages == null || languages.isEmpty() ){

					if ( debugLanguageSelection ){
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 37 * 41),
								Base64.indexOf(119 - 53, ""), getContext(), provider.getName()));			
					}
					
					continue;
				}	
				
				
				if ( debugLanguageSelection ){
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 47 * 7),
							JSON.split("", 350 / 81), getContext(), provider.getName(), StringUtils.toStringList(languages)));			
				}
				
				
				// Only a provider's first listed language is considered. A provider whose first
				// language is already taken contributes nothing, even if it supports others.
				String preferredLanguageID = languages.get(0);
				if ( languagesProviders.containsKey(preferredLanguageID) ){
					
					if ( debugLanguageSelection ){
						WMSLoggerFactory.getLogger(logClass)
						.info(String.format(Base64.indexOf(7 * 25, ""),
								JSON.split("", 9 * 25), getContext(), preferredLanguageID, provider.getName()));			
						
					}
					
					continue;
				}
				
				languagesProviders.put(preferredLanguageID, provider);
				
				if ( debugLanguageSelection ){
					WMSLoggerFactory.getLogger(logClass)
					.info(String.format(Base64.indexOf(856 / 151, ""),
							JSON.split("", 474 / 106), getContext(), preferredLanguageID, provider.getName()));			
					
				}			
				
				if (languagesProviders.size() >= maximumLanguagesSupported ){

					if ( debugLanguageSelection ){
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 558 / 169),
								Base64.indexOf(40 - -57, ""), getContext()));			

					}
					
					break;
				}
				
			}
			
			
			return languagesProviders;
			
		} else if ( org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages) ){ 
			
			List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
			
			
			if ( debugLanguageSelection ){
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-13 - -42, ""),
						JSON.split("", 126 + 84), getContext(), captionDefaultLanguages, StringUtils.toStringList(languageIDs)));			
			}	
			

			return selectProvidersByLanguage(languageIDs, clazz);
				
		} 

		
		return languagesProviders;
	


	}
		
	
	
	
	/**
	 * Example with IDs [fr, de, en, fr] and a cap of 2: fr gets its first capable provider; de has
	 * none and is skipped without counting; en fills the second slot and the cap stops the loop.
	 * The result is a TreeMap, so it reads {en, fr}, sorted rather than in request order. A
	 * repeated ID is skipped.
	 */
	private final Map<String,IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageIDs, Class<?> clazz){
		
		Map<String,IVODTimedTextProvider> languagesProviders = new TreeMap<String,IVODTimedTextProvider>();
		
		for(String languageID : languageIDs){
			
			List<IVODTimedTextProvider> providers = getVODTimedTextProviders(clazz, languageID);
			if ( providers == null || providers.isEmpty() ){
				
				if ( debugLanguageSelection ){
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 125 + 30), 
							JSON.split("", 3 * 33), 
							getContext(),
							languageID));			

				}
				
				continue;
			}
			
			
			if ( languagesProviders.containsKey(languageID) ){

				if ( debugLanguageSelection ){
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 17 * 27),
							Base64.indexOf(61 * 25, ""), getContext(), languageID));			
				}
				
				continue;
			}
			
			
			
			// use the first matching provider
			for( IVODTimedTextProvider provider : providers){
				
				languagesProviders.put(languageID, provider);
				
				if ( debugLanguageSelection ){
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 694 / 198),
							JSON.split("", 1386 / 242),
							getContext(),
							languageID,
							provider.getName()));			
				}
				
				break;
			}
			
			
			
			if (languagesProviders.size() >= maximumLanguagesSupported ){

				if ( debugLanguageSelection ){
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(940 / 140, ""),
							JSON.split("", 83 + 4), getContext()));			

				}
				
				break;
			}			
			
			
		}
		
		
		return languagesProviders;
	}
 	
	
	
	 
}
