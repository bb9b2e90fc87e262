/*
 * Stand-in for a Liquibase Pro licence server (see README, "stubs/"): it refuses every key, so
 * LBUtils.checkLBLicense stays in force and no run is licensed.
 */
package standin;

import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;

public class RefusingLicenseService implements LicenseService {
    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public boolean licenseIsInstalled() {
        return false;
    }

    @Override
    public boolean licenseIsValid(String subject) {
        return false;
    }

    @Override
    public String getLicenseInfo() {
        return "No licence is installed";
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        return null;
    }

    @Override
    public LicenseInstallResult installLicense(Location... locations) {
        return new LicenseInstallResult(1, "Licence keys are refused");
    }

    @Override
    public void disable() {
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        return false;
    }

    @Override
    public int daysTilExpiration() {
        return -1;
    }
}
