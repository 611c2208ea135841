/*
 * Declares the operations for refreshing publications and the product, publication and language
 * lists, online and offline. It also covers finding users by name and password, by name alone or
 * by access key, and counting and logging their use. Progress goes to the handler given to
 * setStatusHandler.
 */
package daldalio.termupdate;

import java.util.Date;
import java.util.List;

import daldalio.objects.Publication;
import daldalio.objects.User;

public interface TermUpdater {
    public void setStatusHandler(TermUpdaterStatus statusHandler);
    public boolean updatePublication(Publication publication);
    public boolean updatePublication(Publication publication, boolean expired);
    public boolean isOnline();
    public void updateProductList();
    public void updatePublicationList();
    public void updateLanguageList();
    public Date getServerTime();
    public User getUserByUsernamePassword(String username, String password);
    public User getUserByUsername(String username);
    public User getUserByAccessKey(String accessKey);
    public List<Publication> updateUsersPublicationList(User user);
    public void updateProductListOffline();
    public void installPublicationOffline(Integer publicationId);
    public void countUser(User user);
    public void logUse(User user);
    public String getBinaryIndexUrl(int indexId);
}
