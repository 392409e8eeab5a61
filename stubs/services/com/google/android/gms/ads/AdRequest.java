// Stand-in for Google Mobile Ads' AdRequest: holds the targeting it was built with.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest
{
	final int gender;
	final Date birthday;

	AdRequest(int gender, Date birthday) {
		this.gender = gender;
		this.birthday = birthday;
	}

	public static class Builder
	{
		int gender;
		Date birthday;

		public Builder setGender(int gender) {
			this.gender = gender;
			return this;
		}

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(gender, birthday);
		}
	}
}
