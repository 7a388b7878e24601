/*
 * Response pairing the job seeker profile form with the profile data itself, both read through
 * getters.
 */
package se.bratato.api.models.response;

public class JobSeekerProfileResponse {

    private JobSeekerProfileForm jobSeekerProfileForm;
    private JobSeekerProfile jobSeekerProfile;

    public JobSeekerProfileForm getJobSeekerProfileForm() {
        return jobSeekerProfileForm;
    }

    public JobSeekerProfile getJobSeekerProfile() {
        return jobSeekerProfile;
    }
}
