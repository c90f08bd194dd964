/*
 * Represents a chat user or group. It is built either empty and filled through setters, or from a
 * server Hashtable whose optional keys map onto profile fields. It also derives a few values:
 * isGroup from the numeric type, a translated gender label, an integer gender index, and an
 * empty-string fallback for notes. A user can point to its last MessagesSOAP, and a MessagesSOAP
 * points to its partner UsersSOAP, so the two types can refer to each other.
 */
package de.renvino.webweaver.SOAP;

import de.renvino.webweaver.utility.Translator;

import java.util.Hashtable;

public class UsersSOAP {

    private String miniature;
    private String login;
    private String name;
    /**
     * Numeric user kind; isGroup treats values of 16 and above as groups. It stays 0 when no
     * "type" key is given.
     */
    private int type;
    /**
     * Online state kept as the raw int received; MessagesSOAP.setPartner fills it from
     * "is_online".
     */
    private int is_online;
    private MessagesSOAP lastMessage;
    private Long id;
    private Boolean is_updated = false;
    /**
     * Unread message counter; it starts at 0 and changes only through setNewMessages.
     */
    private int newMessages = 0;

    private String fullname;
    private String firstname;
    private String lastname;
    private String gender;
    private String company;
    private String visible;
    private String firstLanguage;
    private String languages;
    private String notes;
    private String title;
    private String city;
    private String homestate;
    private String origin;
    private String originOther;
    private String livingCountry;
    private String livingCountryOther;
    private String yearOfBirth;
    private String imageUrl;

    /**
     * Leaves every reference field null and the int fields 0; MessagesSOAP uses this to create its
     * default partner and group sender.
     */
    public UsersSOAP(){

    }

    /**
     * Reads each profile field only when its key is present and leaves it null otherwise, so a
     * partial response gives a partly filled user. Values are cast directly: string fields must be
     * String and "type" must be Integer, or a ClassCastException leaves the constructor. Server
     * keys are lower case, e.g. "firstlanguage" fills firstLanguage and "yearofbirth" fills
     * yearOfBirth.
     */
    public UsersSOAP(Hashtable<String, Object> dictionary){
        if(dictionary.containsKey("login")){
            login = (String)dictionary.get("login");
        }
        if(dictionary.containsKey("name_hr")){
            name = (String)dictionary.get("name_hr");
        }
        if(dictionary.containsKey("type")){
            type = (Integer)dictionary.get("type");
        }

        if(dictionary.containsKey("firstname")){
            firstname = (String)dictionary.get("firstname");
        }
        if(dictionary.containsKey("title")){
            title = (String)dictionary.get("title");
        }
        if(dictionary.containsKey("city")){
            city = (String)dictionary.get("city");
        }
        if(dictionary.containsKey("homestate")){
            homestate = (String)dictionary.get("homestate");
        }
        if(dictionary.containsKey("fullname")){
            fullname = (String)dictionary.get("fullname");
        }
        if(dictionary.containsKey("lastname")){
            lastname = (String)dictionary.get("lastname");
        }
        if(dictionary.containsKey("gender")){
            gender = (String)dictionary.get("gender");
        }
        if(dictionary.containsKey("company")){
            company = (String)dictionary.get("company");
        }
        if(dictionary.containsKey("visible")){
            visible = (String)dictionary.get("visible");
        }
        if(dictionary.containsKey("firstlanguage")){
            firstLanguage = (String)dictionary.get("firstlanguage");
        }
        if(dictionary.containsKey("languages")){
            languages = (String)dictionary.get("languages");
        }
        if(dictionary.containsKey("languagesother")){
            languages = (String)dictionary.get("languagesother");
        }

        if(dictionary.containsKey("notes")){
            notes = (String)dictionary.get("notes");
        }

        if(dictionary.containsKey("origin")){
            origin = (String)dictionary.get("origin");
        }
        if(dictionary.containsKey("originother")){
            originOther = (String)dictionary.get("originother");
        }
        if(dictionary.containsKey("livingcountry")){
            livingCountry = (String)dictionary.get("livingcountry");
        }
        if(dictionary.containsKey("livingcountryother")){
            livingCountryOther = (String)dictionary.get("livingcountryother");
        }
        if(dictionary.containsKey("yearofbirth")){
            yearOfBirth = (String)dictionary.get("yearofbirth");
        }

        // The image is a nested table. Its "download_url" is read only when the value really is a
        // Hashtable, so a string or missing image leaves imageUrl null instead of failing the
        // cast.
        if(dictionary.containsKey("image") && dictionary.get("image") instanceof Hashtable){
            Hashtable imageDict = (Hashtable)dictionary.get("image");
            if(imageDict.containsKey("download_url")) {
                imageUrl = (String) imageDict.get("download_url");
            }
        }

    }

    /**
     * Types 16 and above count as groups, e.g. type 16 or 20 gives true and type 1 gives false.
     */
    public boolean isGroup(){
        return type>=16;
    }

    /**
     * Returns the display name, which is null when no "name_hr" was supplied or set.
     */
    @Override
    public String toString() {
        return name;
    }

    public String getMiniature() {
        return miniature;
    }

    public void setMiniature(String miniature) {
        this.miniature = miniature;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsOnline() {
        return is_online;
    }

    public void setIsOnline(int is_online) {
        this.is_online = is_online;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsUpdated() {
        return is_updated;
    }

    public void setIsUpdated(Boolean is_updated) {
        this.is_updated = is_updated;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * Turns the stored code into a translated label: "2" looks up gender_female and "1" looks up
     * gender_male. Null or any other code gives an empty string.
     */
    public String getGender() {
        if(gender != null && gender.equals("2")){
            return Translator.getTranslation("gender_female");
        }
        if(gender != null && gender.equals("1")){
            return Translator.getTranslation("gender_male");
        }
        return "";
    }

    /**
     * Maps the same codes to an index: "2" gives 1, while "1", null and any other value give 0, so
     * here an unknown gender looks the same as "1".
     */
    public int getGenderInt() {
        if(gender != null && gender.equals("2")){
            return 1;
        }
        if(gender != null && gender.equals("1")){
            return 0;
        }
        return 0;
    }


    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getFirstLanguage() {
        return firstLanguage;
    }

    public void setFirstLanguage(String firstLanguage) {
        this.firstLanguage = firstLanguage;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns "" instead of null, so callers can use the notes directly; most other string getters
     * here may return null.
     */
    public String getNotes() {
        return notes==null ? "" : notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHomestate() {
        return homestate;
    }

    public void setHomestate(String homestate) {
        this.homestate = homestate;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOriginOther() {
        return originOther;
    }

    public void setOriginOther(String originOther) {
        this.originOther = originOther;
    }

    public String getLivingCountry() {
        return livingCountry;
    }

    public void setLivingCountry(String livingCountry) {
        this.livingCountry = livingCountry;
    }

    public String getLivingCountryOther() {
        return livingCountryOther;
    }

    public void setLivingCountryOther(String livingCountryOther) {
        this.livingCountryOther = livingCountryOther;
    }

    public String getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(String yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public MessagesSOAP getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessagesSOAP lastMessage) {
        this.lastMessage = lastMessage;
    }
}
