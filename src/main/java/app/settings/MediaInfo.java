/*
 * Mutable holder for a postal address: company, two address lines, postal code, city, state and
 * country (each by id and by name), plus an active flag. The setters store values as given, with
 * no checks. equals and hashCode cover all ten fields.
 */
package app.settings;

import java.util.Objects;

public class MediaInfo
{
    /**
     * Has no getter or setter in this class, but equals and hashCode include it.
     */
    private boolean active;
    private String company;
    private String addressLine1;
    private String addressLine2;
    private String postalCode;
    private String city;
    /**
     * The state id and state name are stored separately. Nothing here keeps the two consistent;
     * equals compares both.
     */
    private String stateId;
    private String state;
    private String countryId;
    private String country;

    public String getAddressLine1()
    {
        return addressLine1;
    }

    public String getAddressLine2()
    {
        return addressLine2;
    }

    public String getCity()
    {
        return city;
    }

    public String getCompany()
    {
        return company;
    }

    public String getCountry()
    {
        return country;
    }

    @Override
    public boolean equals(Object o)
    {
        // The instanceof test rejects null and accepts subclasses. Objects.equals treats two null
        // fields as equal.
        if (o == this) return true;
        if (!(o instanceof MediaInfo)) return false;
        MediaInfo item = (MediaInfo) o;
        return item.active == active &&
                Objects.equals(item.company, company) &&
                Objects.equals(item.addressLine1, addressLine1) &&
                Objects.equals(item.addressLine2, addressLine2) &&
                Objects.equals(item.city, city) &&
                Objects.equals(item.country, country) &&
                Objects.equals(item.countryId, countryId) &&
                Objects.equals(item.postalCode, postalCode) &&
                Objects.equals(item.state, state) &&
                Objects.equals(item.stateId, stateId);
    }

    public String getCountryId()
    {
        return countryId;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public String getState()
    {
        return state;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same ten fields that equals compares, so equal objects get equal hashes. An
        // instance used as a key in a hash collection must not be changed through its setters
        // afterwards.
        return Objects.hash(active, company, addressLine1, addressLine2, postalCode, city, stateId, state, countryId, country);
    }

    public String getStateId()
    {
        return stateId;
    }

    public void setAddressLine1(String addressLine1)
    {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2)
    {
        this.addressLine2 = addressLine2;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setCountryId(String countryId)
    {
        this.countryId = countryId;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setStateId(String stateId)
    {
        this.stateId = stateId;
    }
}
