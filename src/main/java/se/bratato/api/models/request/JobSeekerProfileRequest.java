/*
 * Request wrapping one job seeker profile. The image and resume are set through setters, while
 * sections, properties and repeatable properties have no setters: callers fill them by adding to
 * the lists the getters return.
 */
package se.bratato.api.models.request;

import java.util.ArrayList;
import java.util.List;

import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.RepeatableProperty;

/**
 * Represents the model used to update the job seeker profile.
 */
public class JobSeekerProfileRequest {
  private final JobSeekerProfile jobSeekerProfile;

  public JobSeekerProfileRequest(final JobSeekerProfile jobSeekerProfile) {
    this.jobSeekerProfile = jobSeekerProfile;
  }

  public JobSeekerProfile getJobSeekerProfile() {
    return jobSeekerProfile;
  }

  public static class JobSeekerProfile {
    private String image;
    private String resume;
    /**
     * Final and created here, so these lists are never null and every getter call returns the same
     * list instance.
     */
    private final List<String> sections = new ArrayList<>();
    private final List<Property> properties = new ArrayList<>();
    private final List<RepeatableProperty> repeatableProperties = new ArrayList<>();

    public void setImage(final String image) {
      this.image = image;
    }

    public void setResume(final String resume) {
      this.resume = resume;
    }

    public List<String> getSections() {
      return sections;
    }

    public List<Property> getProperties() {
      return properties;
    }

    public List<RepeatableProperty> getRepeatableProperties() {
      return repeatableProperties;
    }
  }
}
